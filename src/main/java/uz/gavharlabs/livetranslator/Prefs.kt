package uz.gavharlabs.livetranslator

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    const val DEFAULT_SUMMARY_MODEL = "gemini-flash-latest"

    /**
     * init must run before any property is used, or this lateinit property throws.
     */
    private lateinit var sp: SharedPreferences
    fun init(context: Context) {
        sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    var apiKey: String
        get() = sp.getString("api_key", "") ?: ""
        set(v) {
            val e = sp.edit()
            // The trimmed value is compared to the stored key, so only a real change clears
            // cooldowns. Both edits share one apply.
            if (v.trim() != apiKey) e.remove("quota_blocks") // a new key gets a fresh quota
            e.putString("api_key", v.trim()).apply()
        }

    // Gemini's server (REST, and the Live WebSocket on the same host); runs and tests point it at a
    // stand-in.
    var geminiServer: String
        get() = sp.getString("gemini_server", null) ?: "https://generativelanguage.googleapis.com"
        set(v) = sp.edit().putString("gemini_server", v).apply()

    // Per-model daily-quota cooldowns: a JSON object mapping model name -> epoch milliseconds
    // when its quota resets. Read/written via Quota.
    var quotaBlocks: String
        get() = sp.getString("quota_blocks", "") ?: ""
        set(v) = sp.edit().putString("quota_blocks", v).apply()

    var translateModel: String
        get() {
            val v = sp.getString("translate_model", "") ?: ""
            // A blank stored value falls back to the default, so clearing the setting restores it.
            return if (v.isBlank()) "gemini-3.5-live-translate-preview" else v
        }
        set(v) = sp.edit().putString("translate_model", v.trim()).apply()

    // Model used for the post-meeting summary document.
    var summaryModel: String
        get() {
            val v = sp.getString("summary_model", "") ?: ""
            // A blank stored value falls back to DEFAULT_SUMMARY_MODEL.
            return if (v.isBlank()) DEFAULT_SUMMARY_MODEL else v
        }
        set(v) = sp.edit().putString("summary_model", v.trim()).apply()

    // Speaking the translation aloud defaults OFF.
    var speakTranslation: Boolean
        get() = sp.getBoolean("speak", false)
        set(v) = sp.edit().putBoolean("speak", v).apply()

    // Echo the other person's Russian speech back aloud. OFF by default.
    var echoRussian: Boolean
        get() = sp.getBoolean("echo", false)
        set(v) = sp.edit().putBoolean("echo", v).apply()

    // Spoken language of the session. Defaults to English, or Russian when the target is
    // English.
    var sourceLang: String
        get() = Lang.normalize(
            sp.getString("source", null) ?: if (targetLang == "en") "ru" else "en",
            fallback = "en",
        )
        set(v) = sp.edit().putString("source", Lang.normalize(v, "en")).apply()

    // Records that the onboarding has been seen.
    var introSeen: Boolean
        get() = sp.getBoolean("intro_seen_v2", false)
        set(v) = sp.edit().putBoolean("intro_seen_v2", v).apply()

    // Post-meeting summary behavior. "ask" = prompt each time, "always" = auto, "never" = skip.
    var summaryMode: String
        get() = sp.getString("summary_mode", "ask")
            .let { if (it == "always" || it == "never") it else "ask" }
        set(v) = sp.edit().putString("summary_mode", v).apply()

    // App UI language code, or null when unset.
    var uiLang: String?
        get() = sp.getString("ui_lang", null)
        set(v) = sp.edit().putString("ui_lang", v).apply()

    /**
     * The value is normalized on both read and write, with "ru" as the fallback. When no source is
     * set, sourceLang's default depends on this.
     */
    var targetLang: String
        get() = Lang.normalize(sp.getString("target", "ru"), fallback = "ru")
        set(v) = sp.edit().putString("target", Lang.normalize(v, "ru")).apply()
}
