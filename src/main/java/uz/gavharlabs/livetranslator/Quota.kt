package uz.gavharlabs.livetranslator

import org.json.JSONException
import org.json.JSONObject
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Remembers per-model quota exhaustion so a spent model isn't called again until its
 * cooldown lifts.
 */
object Quota {
    /**
     * Empty or unparsable stored text reads as no blocks, which is how clear() works.
     */
    private fun read(): JSONObject = runCatching { JSONObject(Prefs.quotaBlocks) }.getOrElse { JSONObject() }

    @Throws(JSONException::class)
    fun block(model: String, sec: Long) {
        val obj = read()
        // Block for at least a minute.
        obj.put(model.trim(), System.currentTimeMillis() + sec.coerceAtLeast(60) * 1000)
        Prefs.quotaBlocks = obj.toString()
    }

    /** Seconds left on [model]'s cooldown, or 0 if it isn't blocked (or the block lifted). */
    fun remainingSec(model: String): Long {
        // The name is trimmed to match how block stores the key.
        val until = read().optLong(model.trim(), 0L)
        // Integer division truncates, so less than one second left reads as 0.
        return ((until - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
    }

    /** Clears all cooldowns. */
    fun clear() { Prefs.quotaBlocks = "" }

    /** Seconds until the next midnight Pacific Time. */
    fun secondsToReset(): Long {
        val pt = ZoneId.of("America/Los_Angeles")
        val now = ZonedDateTime.now(pt)
        // Taking the start of the next day in this zone keeps daylight-saving days correct.
        val midnight = now.toLocalDate().plusDays(1).atStartOfDay(pt)
        return Duration.between(now, midnight).seconds
    }

    /** Round seconds up to whole hours, minimum 1. */
    fun hours(sec: Long): Int = ((sec + 3599) / 3600).toInt().coerceAtLeast(1)
}
