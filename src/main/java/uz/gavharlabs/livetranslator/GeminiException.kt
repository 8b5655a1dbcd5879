package uz.gavharlabs.livetranslator

/** Structured Gemini API failure so callers can branch on status. */
class GeminiException(
    val code: Int,
    message: String,
    val retryAfterSec: Int? = null,
    /** true when the quota that’s exhausted is DAILY (resets in hours),
     *  false for a per-minute burst limit. */
    val daily: Boolean = false,
    /** Seconds until that quota resets (parsed from the message). */
    val resetSec: Long? = null,
    /** Model the quota belongs to, parsed from the message. */
    val quotaModel: String? = null,
) : Exception(message)
