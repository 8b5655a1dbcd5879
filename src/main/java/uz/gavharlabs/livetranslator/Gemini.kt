package uz.gavharlabs.livetranslator

// GeminiException is declared in GeminiException.kt.

/**
 * Reads the cool-down window ("retry in <H>h<M>m<S>s" / "retry in
 * 8m17.4s") from the quota error block, or null if absent. Handles hours
 * too — a per-day quota's reset can be hours away.
 */
fun parseRetryIn(msg: String): Long? {
    // (?!s) keeps "500ms" from reading as 500 minutes. Every group is optional, so a bare "retry
    // in" still matches.
    val m = Regex("retry in (?:(\\d+)h)?(?:(\\d+)m(?!s))?(?:([\\d.]+)s)?", RegexOption.IGNORE_CASE).find(msg) ?: return null
    val h = m.groupValues[1].toLongOrNull() ?: 0L
    val mi = m.groupValues[2].toLongOrNull() ?: 0L
    val s = m.groupValues[3].toDoubleOrNull()?.toLong() ?: 0L
    // Example: "1h2m3.9s" gives 3600 + 120 + 3 = 3723 seconds. The fraction is dropped.
    val total = h * 3600 + mi * 60 + s
    // A match with no usable parts totals 0 and yields null.
    return total.takeIf { it > 0 }
}

/**
 * True when the exhausted quota is DAILY rather than a per-minute burst.
 * A daily reset is hours away; a burst resets within the minute. We read
 * the wording or a reset window ≥ 10 min.
 */
fun isDailyQuota(msg: String, resetSec: Long?): Boolean =
    msg.contains("per day", ignoreCase = true) ||
        msg.contains("PerDay", ignoreCase = true) ||
        (resetSec ?: 0L) >= 600

/** Pulls the model id out of the Gemini quota message
 *  ("…, model: <id>…"). Null if the message doesn't carry one. */
fun quotaModelOf(msg: String): String? =
    Regex("model: ([\\w.\\-]+)").find(msg)?.groupValues?.get(1)?.trimEnd('.', ',')
