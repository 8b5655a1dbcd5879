/*
 * Drives SentenceSplitter with text arriving in chunks, each tagged with a time. append returns
 * the sentences finished so far as Lines stamped with the time of the chunk where each sentence
 * began. partial shows the unfinished tail, and flush emits that tail. The cases cover terminators
 * and closing marks, abbreviations, joining of chunks, forced cuts of long runs, and start times.
 */
package uz.gavharlabs.livetranslator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SentenceSplitterTest {
    private fun texts(lines: List<Line>) = lines.map { it.text }

    @Test fun terminatorsAndClosingMarks() {
        val sp = SentenceSplitter()
        assertEquals(
            listOf("Hi there!", "Really?!", "Well…", "He said \"Stop.\"", "(Fine?)", "Wow!"),
            texts(sp.append("Hi  there! Really?! Well… He said \"Stop.\" (Fine?) Wow! it costs 5. maybe more. ", 0)),
        )
        // '!' before lowercase splits, '.' before lowercase does not, and a terminator
        // followed only by whitespace waits for more text.
        assertEquals("it costs 5. maybe more.", sp.partial())
        // The waiting sentence is emitted only when the next chunk begins with non-space text, and
        // that text starts the next sentence.
        assertEquals(listOf("it costs 5. maybe more."), texts(sp.append("Go", 1)))
        assertEquals("Go", sp.partial())
    }

    @Test fun abbreviationsAndInitials() {
        val sp = SentenceSplitter()
        val out = sp.append(
            "Dr. Smith met J. R. Tolkien. See e.g. Figure 2. Живу на ул. Ленина. " +
                "He is taller than I. Then я. Дальше U.S. Army",
            0,
        )
        // Known abbreviations such as Dr., e.g. and ул. and the initials J. and R. do not end a
        // sentence. A lone I. or я. followed by another word does end one.
        assertEquals(
            listOf("Dr. Smith met J. R. Tolkien.", "See e.g. Figure 2.", "Живу на ул. Ленина.",
                "He is taller than I.", "Then я."),
            texts(out),
        )
        // U.S. Army stays in the tail because nothing after it ends the sentence.
        assertEquals("Дальше U.S. Army", sp.partial())
    }

    @Test fun gluesChunkStartingUppercaseAfterTerminator() {
        val sp = SentenceSplitter()
        // The trailing terminator has no following text yet, so nothing is emitted.
        assertTrue(sp.append("my partner.", 0).isEmpty())
        // The uppercase start of the next chunk confirms the split, and a space is put between the
        // two pieces.
        assertEquals(listOf("my partner."), texts(sp.append("He left", 1)))
        assertEquals("He left", sp.partial())
        // lowercase or non-letter continuation is not glued
        sp.append(" v1.", 2); sp.append("x and 3.", 3); sp.append("5", 4)
        // Chunks are joined exactly as given, so v1.x and 3.5 stay whole and no sentence is
        // emitted.
        assertEquals("He left v1.x and 3.5", sp.partial())
    }

    @Test fun forcedCutsOfRunawayText() {
        val sp = SentenceSplitter()
        assertTrue(sp.append("x".repeat(320), 0).isEmpty())
        // 320 + 380 = 700 characters: two cuts of 260 leave 180 in the tail.
        val hard = sp.append("x".repeat(380), 1)   // 700 chars, no separator: hard cap, repeated
        assertEquals(listOf("x".repeat(260), "x".repeat(260)), texts(hard))
        assertEquals("x".repeat(180), sp.partial())
        // Flushing empties the tail so that each case starts clean.
        sp.flush(2)

        // A comma at index >= 120 wins over later spaces and stays with the left piece.
        val head = "abcd ".repeat(30) + "end, "
        val tail = "abcd ".repeat(40)
        val soft = sp.append(head + tail, 5)
        assertEquals(listOf(head.trim()), texts(soft))
        assertEquals(tail.trim(), sp.partial())
        sp.flush(6)

        // A separator before index 120 is ignored; a space later is used.
        val words = "a, " + "word ".repeat(70)
        // 3 + 350 = 353 characters in total. The comma at index 1 is too early to use, so the cut
        // falls at a later space and the rest stays as the tail.
        val pieces = texts(sp.append(words, 7))
        assertEquals(1, pieces.size)
        assertTrue(pieces[0].length <= 260 && pieces[0].endsWith("word"))
        assertEquals(words.trim(), pieces[0] + " " + sp.partial())
    }

    @Test fun startTimesAndFlush() {
        val sp = SentenceSplitter()
        assertTrue(sp.append("  ", 5).isEmpty())         // whitespace alone doesn't start a sentence
        assertEquals(listOf(Line(10, "One.")), sp.append("One. Tw", 10))
        assertEquals(listOf(Line(10, "Two.")), sp.append("o. Three", 20))
        assertTrue(sp.append(" still. ", 30).isEmpty())
        assertEquals(listOf(Line(20, "Three still.")), sp.append("Four", 40))
        // The flushed tail keeps its start time 40, not the flush time 50, and a second flush with
        // nothing pending returns null.
        assertEquals(Line(40, "Four"), sp.flush(50))
        assertEquals("", sp.partial())
        assertNull(sp.flush(60))
        // After a flush, the next sentence takes the time of the new chunk.
        assertEquals(listOf(Line(70, "Five.")), sp.append("Five. Six", 70))
    }
}
