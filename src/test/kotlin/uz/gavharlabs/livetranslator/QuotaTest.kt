/*
 * Covers the quota helpers: reading a retry delay, a daily limit and a model name out of error
 * messages, and the per-model blocks that Quota keeps in Prefs.quotaBlocks. reset clears every
 * block before each test, so no test sees blocks left by another.
 */
package uz.gavharlabs.livetranslator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuotaTest {
    @Before fun reset() = Quota.clear()

    @Test fun quotaMessageParsers() {
        // 1h2m3.9s gives 3600 + 120 + 3 = 3723, because the fractional second is dropped. The
        // second case shows that matching ignores case.
        assertEquals(3723L, parseRetryIn("Quota exceeded. Please retry in 1h2m3.9s."))
        assertEquals(497L, parseRetryIn("please RETRY IN 8m17.4s"))
        assertEquals(5L, parseRetryIn("retry in 5s"))
        // A delay under a whole second, a zero delay or no delay at all all yield null.
        assertNull(parseRetryIn("retry in 500ms"))
        assertNull(parseRetryIn("retry in 0s"))
        assertNull(parseRetryIn("Resource exhausted"))

        assertTrue(isDailyQuota("limit: 50 requests per day", null))
        assertTrue(isDailyQuota("quotaId: GenerateRequestsPerDayPerProjectPerModel-FreeTier", 30))
        // Without a per-day hint, a retry of 600 seconds or more counts as daily, while 599 or
        // null does not.
        assertTrue(isDailyQuota("per minute", 600))
        assertFalse(isDailyQuota("per minute", 599))
        assertFalse(isDailyQuota("per minute", null))

        // The model name is read after "model:" and stops before the trailing punctuation, so the
        // dots inside the name are kept. A message without "model:" yields null.
        assertEquals("gemini-2.5-flash", quotaModelOf("limit: 20, model: gemini-2.5-flash. Please retry"))
        assertEquals("gemini-flash-latest", quotaModelOf("model: gemini-flash-latest, x"))
        assertNull(quotaModelOf("Quota exceeded for metric"))
    }

    /** The wall clock runs during the test, so allow a couple of seconds. */
    private fun assertLeft(expected: Long, model: String) {
        val left = Quota.remainingSec(model)
        assertTrue("$model: $left", left in expected - 2..expected)
    }

    @Test fun blockRemainingAndClear() {
        Quota.block("  m1 ", 10)                      // at least a minute, trimmed name
        Quota.block("m2", 3600)
        assertLeft(60, "m1")
        assertLeft(60, " m1")
        assertLeft(3600, "m2")
        assertEquals(0L, Quota.remainingSec("m3"))
        // a lifted block reads as 0, not negative
        Prefs.quotaBlocks = """{"m1":${System.currentTimeMillis() - 5000}}"""
        assertEquals(0L, Quota.remainingSec("m1"))
        Quota.block("m2", 120)
        Quota.clear()
        assertEquals(0L, Quota.remainingSec("m2"))
        Prefs.quotaBlocks = "garbage"                // unreadable store reads as no blocks
        assertEquals(0L, Quota.remainingSec("m2"))
        Quota.block("m2", 120)
        assertLeft(120, "m2")
    }

    @Test fun hoursRoundsUpWithMinimumOne() {
        // Seconds are divided by 3600 and rounded up, with 1 as the floor: 3601 gives 2, and 0
        // still gives 1.
        assertEquals(listOf(1, 1, 1, 2, 2, 3), listOf(0L, 1L, 3600L, 3601L, 7200L, 7201L).map(Quota::hours))
    }

    @Test fun newApiKeyClearsBlocks() {
        Prefs.apiKey = "key1"
        Quota.block("m", 300)
        // A key that differs only by spaces is trimmed to the same key, so the blocks survive,
        // while a different key clears them.
        Prefs.apiKey = "  key1 "
        assertEquals("key1", Prefs.apiKey)
        assertLeft(300, "m")
        Prefs.apiKey = "key2"
        assertEquals(0L, Quota.remainingSec("m"))
    }
}
