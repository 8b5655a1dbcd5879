/*
 * Exercises Meeting's JSON conversion. The tests cover a full round trip, reading older layouts
 * built on a segments array, fallbacks for bad language codes, and which fields count toward
 * isEmpty. parse wraps fromJson, so each case can be written as a raw JSON string.
 */
package uz.gavharlabs.livetranslator

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MeetingTest {
    private fun parse(json: String) = Meeting.fromJson(JSONObject(json))

    @Test fun jsonRoundTrip() {
        val m = Meeting(
            id = 7, startedAt = 1_700_000_000_000, durationMs = 65_000, title = "Plan \"Q3\"",
            summary = "## Итог\nok", en = listOf(Line(0, "Hello."), Line(1500, "Bye.")),
            ru = listOf(Line(200, "Привет.")), target = "hu", source = "uz",
        )
        // Uses data-class equality, so every field must survive toString and reparsing, including
        // the escaped quotes in the title, the Cyrillic text and the language pair. toJson writes
        // en and ru and never the segments key.
        assertEquals(m, Meeting.fromJson(JSONObject(m.toJson().toString())))
        assertFalse(m.toJson().has("segments"))
    }

    @Test fun olderShapesAreRead() {
        // "segments" overrides en/ru and is split into both halves with shared times.
        val m = parse(
            """{"id":3,"en":[{"t":9,"x":"dropped"}],
               "segments":[{"t":5,"en":"Hi","ru":"Привет"},{"t":8,"en":"Ok"}]}""",
        )
        assertEquals(listOf(Line(5, "Hi"), Line(8, "Ok")), m.en)
        // The second segment has no ru, so its ru line keeps time 8 with empty text, and the two
        // lists stay the same length.
        assertEquals(listOf(Line(5, "Привет"), Line(8, "")), m.ru)
        // A missing startedAt reads as 0.
        assertEquals(0L, m.startedAt)
        // missing line keys default instead of throwing; a non-object line or no id fails
        assertEquals(listOf(Line(0, "")), parse("""{"id":1,"ru":[{}]}""").ru)
        assertThrows(JSONException::class.java) { parse("""{"id":1,"en":["x"]}""") }
        assertThrows(JSONException::class.java) { parse("""{"startedAt":1}""") }
    }

    @Test fun badOrMissingLanguagesFallBack() {
        // Returns the parsed (target, source) pair. Unknown codes fall back to ru and en, and a
        // target of en turns the default source into ru. A source of de or an empty source is
        // replaced, while uz is kept.
        fun langs(extra: String) = parse("""{"id":1$extra}""").let { it.target to it.source }
        assertEquals("ru" to "en", langs(""))
        assertEquals("ru" to "en", langs(""","target":"xx","source":"zz""""))
        assertEquals("en" to "ru", langs(""","target":"en""""))
        assertEquals("en" to "ru", langs(""","target":"en","source":"de""""))
        assertEquals("hu" to "en", langs(""","target":"hu","source":"""""))
        assertEquals("en" to "uz", langs(""","target":"en","source":"uz""""))
    }

    @Test fun isEmptyIgnoresTitleAndSummary() {
        // A title and a summary alone still leave isEmpty true, and a single line in either en or
        // ru makes it false.
        assertTrue(Meeting(1, 0, title = "T", summary = "S").isEmpty)
        assertFalse(Meeting(1, 0, en = listOf(Line(0, "a"))).isEmpty)
        assertFalse(Meeting(1, 0, ru = listOf(Line(0, "а"))).isEmpty)
    }
}
