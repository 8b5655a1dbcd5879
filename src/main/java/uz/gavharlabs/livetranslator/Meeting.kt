package uz.gavharlabs.livetranslator

import org.json.JSONArray
import org.json.JSONObject

/**
 * One meeting = an array of lines + an optional AI summary. [target] and
 * [source] are the two languages it was captured in.
 */
data class Meeting(
    val id: Long,
    val startedAt: Long,
    val durationMs: Long = 0,
    val title: String = "",
    val summary: String = "",
    val en: List<Line> = emptyList(),
    val ru: List<Line> = emptyList(),
    /** Live translation target — one of [Lang.ALL]. */
    val target: String = "ru",
    /** Live capture source — one of [Lang.ALL]. */
    val source: String = "en",
) {
    /** Display title: user-set, else a localized date string. */
    fun displayTitle(): String =
        if (title.isBlank()) tr.meetingTitle(formatDate(startedAt)) else title

    /**
     * Title and summary are ignored. A meeting with only a summary still counts as empty.
     */
    val isEmpty get() = en.isEmpty() && ru.isEmpty()

    /** Serializes this meeting into a JSON object. */
    fun toJson(): JSONObject {
        // This always writes the split en/ru shape, never the older "segments" array.
        return JSONObject()
            .put("v", 2)
            .put("id", id)
            .put("startedAt", startedAt)
            .put("durationMs", durationMs)
            .put("title", title)
            .put("summary", summary)
            .put("en", linesToJson(en))
            .put("ru", linesToJson(ru))
            .put("target", target)
            .put("source", source)
    }

    companion object {
        private fun linesToJson(lines: List<Line>): JSONArray =
            JSONArray().apply {
                // Keys "t" and "x" must match what linesFromJson reads back.
                lines.forEach { put(JSONObject().put("t", it.tMs).put("x", it.text)) }
            }

        private fun linesFromJson(arr: JSONArray?): List<Line> {
            if (arr == null) return emptyList()
            val out = ArrayList<Line>(arr.length())
            for (i in 0 until arr.length()) {
                // A non-object element throws JSONException and fails the whole meeting.
                val o = arr.getJSONObject(i)
                // Missing keys give time 0 and empty text instead of throwing.
                out.add(Line(o.optLong("t"), o.optString("x")))
            }
            return out
        }

        /**
         * Reads a JSON object into a [Meeting], tolerating the older
         * shapes:
         *  - a single `segments: [{t, en, ru}]` array (re-split into the
         *    [en]/[ru] halves here).
         *  - missing or unknown `target`/`source`, which fall back to
         *    defaults instead of throwing.
         */
        fun fromJson(o: JSONObject): Meeting {
            // These are var because a "segments" array below replaces both lists.
            var en: List<Line> = linesFromJson(o.optJSONArray("en"))
            var ru: List<Line> = linesFromJson(o.optJSONArray("ru"))
            // If present, segments overrides any en/ru arrays. Both halves then have the same
            // length and timestamps.
            o.optJSONArray("segments")?.let { segs ->
                val list = (0 until segs.length()).map { segs.getJSONObject(it) }
                en = list.map { Line(it.optLong("t"), it.optString("en")) }
                ru = list.map { Line(it.optLong("t"), it.optString("ru")) }
            }
            return Meeting(
                id = o.getLong("id"),
                startedAt = o.optLong("startedAt"),
                durationMs = o.optLong("durationMs"),
                title = o.optString("title"),
                summary = o.optString("summary"),
                en = en,
                ru = ru,
                target = Lang.normalize(o.optString("target"), "ru"),
                // Without a valid source, derive it from the normalized target.
                source = Lang.normalize(o.optString("source"), Lang.legacySource(Lang.normalize(o.optString("target"), "ru"))),
            )
        }
    }
}
