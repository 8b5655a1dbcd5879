package uz.gavharlabs.livetranslator

/**
 * The supported languages. Each [Meeting] remembers the two languages it
 * was captured with, stored as one of these codes.
 */
object Lang {
    /** Every supported language, in UI order. */
    val ALL = listOf("en", "ru", "hu", "uz")

    /** A persisted code that isn't one of [ALL] resolves to [fallback]. */
    fun normalize(code: String?, fallback: String): String =
        if (code != null && code in ALL) code else fallback

    /** Short uppercase code badge ("EN", "RU", "HU", "UZ"). */
    fun code(lang: String): String = lang.uppercase()

    /** The language's own name. */
    fun name(lang: String): String = when (lang) {
        "en" -> "English"
        "ru" -> "Русский"
        "hu" -> "Magyar"
        "uz" -> "Oʻzbek"
        else -> "Русский"
    }

    /** Picker label: code + name, e.g. "EN · English". */
    fun label(lang: String): String = "${code(lang)} · ${name(lang)}"

    /** Source language assumed for a stored meeting that has no valid
     *  `source`: Russian when the target is English, otherwise English. */
    fun legacySource(target: String): String = if (target == "en") "ru" else "en"
}
