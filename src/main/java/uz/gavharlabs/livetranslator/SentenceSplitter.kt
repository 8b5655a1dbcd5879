package uz.gavharlabs.livetranslator

/**
 * Turns a stream of caption fragments into complete sentences.
 * Watches for a terminator (. ! ? …) followed by whitespace, guarding against
 * abbreviations ("e.g.", "Dr.", "ул."). Each sentence carries the time its
 * text started arriving.
 */
class SentenceSplitter {
    private val buf = StringBuilder()
    private var startMs = 0L

    /** Feed a chunk; returns sentences that are now complete. */
    fun append(chunk: String, nowMs: Long): List<Line> {
        if (chunk.isEmpty()) return emptyList()
        // Whitespace left over from the previous sentence is dropped here, so a sentence's start
        // time is when its first real text arrived, not when trailing spaces did.
        if (buf.isBlank()) { buf.setLength(0); startMs = nowMs }
        // Glue fragments split mid-sentence without a space ("partner.He" → "partner. He").
        if (buf.isNotEmpty() && buf.last() in TERMINATORS &&
            chunk.first().isLetter() && chunk.first().isUpperCase()
        ) buf.append(' ')
        buf.append(chunk)
        return extract(nowMs)
    }

    /** The in-progress remainder. */
    fun partial(): String = normalize(buf.toString())

    /** Take any remainder as a (possibly unfinished) sentence; clears the buffer. */
    fun flush(nowMs: Long): Line? {
        val rest = partial()
        val s = startMs
        buf.setLength(0)
        startMs = nowMs
        return if (rest.isBlank()) null else Line(s, rest)
    }

    private fun extract(nowMs: Long): List<Line> {
        val out = ArrayList<Line>()
        while (true) {
            // With no terminator and more than 320 chars buffered, a forced cut emits a piece of
            // at most 260 chars. The loop repeats while the rest is still over 320.
            val cut = findCut(buf).takeIf { it >= 0 } ?: run {
                // Nothing terminated yet, but don't let a runaway half-sentence grow unbounded.
                if (buf.length > FORCE_LEN) forcedCut(buf) else return out
            }
            val s = normalize(buf.substring(0, cut))
            buf.delete(0, cut)
            // Strip the whitespace the cut left behind so the next findCut and the blank check in
            // append start on text.
            while (buf.isNotEmpty() && buf[0].isWhitespace()) buf.deleteCharAt(0)
            // A piece that normalizes to empty still consumes the buffer but is not emitted.
            if (s.isNotEmpty()) out.add(Line(startMs, s))
            // next sentence starts where this chunk ends
            startMs = nowMs
        }
    }

    companion object {
        private const val TERMINATORS = ".!?…。！？"
        private const val CLOSERS = "\"'»”’)]"
        private const val FORCE_LEN = 320

        private val SPACES = Regex("\\s+")

        private val ABBREV = setOf(
            "mr", "mrs", "ms", "dr", "prof", "st", "vs", "e.g", "i.e", "inc", "ltd", "jr", "sr",
            "corp", "approx", "u.s", "u.k", "a.m", "p.m", "fig", "dept", "est",
            "т.е", "т.д", "т.п", "т.к", "г", "гг", "им", "др", "пр", "см", "руб",
            "млн", "млрд", "тыс", "ул", "д", "pl", "stb", "kb", "ill", "vö", "ún",
            "uo", "kft", "zrt", "bt", "ld", "id", "sz", "h.k", "sh", "mln", "mlrd",
            "ming", "tel",
        )

        private fun normalize(s: String) = s.trim().replace(SPACES, " ")

        /** Returns the index just past the end of the first complete sentence, or -1. */
        fun findCut(s: CharSequence): Int {
            var i = 0
            while (i < s.length) {
                val c = s[i]
                if (c in TERMINATORS) {
                    // include following punctuation and closing marks: "…!?»)."
                    var j = i + 1
                    while (j < s.length && (s[j] in TERMINATORS || s[j] in CLOSERS)) j++
                    // Only '.' consults the abbreviation list, and a match skips the whole
                    // terminator run, so "Dr. Smith" stays one sentence.
                    if (c == '.' && isAbbrev(s, i)) { i = j; continue }
                    // require whitespace and then more text after the terminator
                    if (j < s.length && s[j].isWhitespace()) {
                        // a '.' followed by lowercase means the sentence goes on
                        var k = j
                        while (k < s.length && s[k].isWhitespace()) k++
                        if (k < s.length && (c != '.' || !s[k].isLowerCase())) return j
                    }
                    // A terminator at the end of the buffer, or followed only by whitespace, is
                    // not a cut yet: "Hello. " waits for the next chunk because it may still
                    // continue in lowercase.
                    i = j
                    continue
                }
                i++
            }
            return -1
        }

        private fun isAbbrev(s: CharSequence, dot: Int): Boolean {
            // walk back to the start of the word the dot ends
            var i = dot - 1
            while (i >= 0 && (s[i].isLetter() || s[i] == '.')) i--
            val word = s.subSequence(i + 1, dot).toString().lowercase()
            // Empty when the dot follows a digit or space, e.g. "5.", which is treated as an
            // ordinary terminator.
            if (word.isEmpty()) return false
            // Single letters count as initials ("J. Smith"), except "i" and "я", so "...than I.
            // Then" can still split.
            if (word.length == 1 && word[0].isLetter() && word != "i" && word != "я") return true
            return word in ABBREV
        }

        /** Break forcibly at a soft boundary (comma, semicolon, dash, space) or a hard cap. */
        private fun forcedCut(s: CharSequence): Int {
            val cap = minOf(s.length, 260)
            for (sep in listOf(", ", "; ", " — ", " ")) {
                val idx = s.subSequence(0, cap).lastIndexOf(sep)
                // The separator must sit at index 120 or later, otherwise the hard cap of 260
                // applies. With idx+1, a comma or semicolon stays with the left piece.
                if (idx >= 120) return idx + 1
            }
            return cap
        }
    }
}
