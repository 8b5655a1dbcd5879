/*
 * Tests the Gemini client and the summary job against a local HTTP server that plays the Gemini
 * API. That server is either a GeminiStub or a MockWebServer, whose queue or dispatcher decides
 * each answer. Each helper that opens a server also points Prefs.geminiServer at it and adds its
 * shutdown to closers, so tearDown closes every server a test made. Tests inspect recorded
 * requests to see which model was asked and what body was sent, and they read shared state in
 * Quota, Summaries and MeetingStore. That state outlives a single test, so tearDown clears the
 * quota and the error entries of the meetings used.
 */
package uz.gavharlabs.livetranslator

import android.net.ConnectivityManager
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import uz.gavharlabs.livetranslator.stubs.GeminiStub

/** The Gemini rules the summary and key-check jobs rest on: error mapping, model chain, retries. */
@RunWith(RobolectricTestRunner::class)
class GeminiTest {
    /**
     * Shutdown actions for every server a test starts, run in order by tearDown.
     */
    private val closers = mutableListOf<() -> Unit>()
    /**
     * Ids of every meeting built through meeting(), so tearDown can remove just their entries from
     * Summaries.errors.
     */
    private val ids = mutableListOf<Long>()

    /**
     * Each test starts with the accepted key; tests that need a blank or wrong key change it
     * themselves afterwards.
     */
    @Before fun setUp() { Prefs.apiKey = KEY }

    @After fun tearDown() {
        closers.forEach { it() }
        Quota.clear()
        // Subtracting the id set removes only this test's meetings from the error map, leaving
        // other entries as they were.
        Summaries.errors.value = Summaries.errors.value - ids.toSet()
    }

    /**
     * Starts a GeminiStub that accepts only KEY and serves the given models, passing quota through
     * unchanged, then points the app at it and registers its close.
     */
    private fun stub(models: Set<String>, quota: Int? = null) =
        GeminiStub(setOf(KEY), models, quota).also { Prefs.geminiServer = it.start(); closers += it::close }

    /** A MockWebServer serving [answer] (or its queue when null), set as the Gemini server. */
    private fun mock(answer: ((RecordedRequest) -> MockResponse)? = null) = MockWebServer().also { s ->
        if (answer != null) s.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
        // Port 0 lets the system choose a free port, which the next line reads back into the
        // server address.
        s.start(InetAddress.getByName("127.0.0.1"), 0)
        Prefs.geminiServer = "http://127.0.0.1:${s.port}"
        closers += s::shutdown
    }

    /**
     * Builds a Gemini-style error with the same code in the HTTP status and in error.code. A
     * retryDelay adds a RetryInfo detail, e.g. "2s", which ping must turn into retryAfterSec 2.
     */
    private fun err(code: Int, msg: String, retryDelay: String? = null): MockResponse {
        val e = JSONObject().put("code", code).put("message", msg)
        retryDelay?.let {
            e.put("details", JSONArray().put(JSONObject().put("@type", "type.googleapis.com/google.rpc.RetryInfo").put("retryDelay", it)))
        }
        return MockResponse().setResponseCode(code).setBody(JSONObject().put("error", e).toString())
    }

    /**
     * A single server-sent event whose candidate text is itself JSON holding title and summary,
     * the shape summarize returns as a pair.
     */
    private fun sse(title: String, summary: String): MockResponse {
        val text = JSONObject().put("title", title).put("summary", summary).toString()
        val part = JSONObject().put("content", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", text))))
        return MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody("data: " + JSONObject().put("candidates", JSONArray().put(part)) + "\n\n")
    }

    /**
     * startedAt equals the id, and the id is recorded for tearDown; the meeting holds two English
     * and two Russian lines, 19 s apart, in 40 s.
     */
    private fun meeting(id: Long) = Meeting(
        id = id, startedAt = id, durationMs = 40_000,
        en = listOf(Line(1_000, "We ship the beta on Friday."), Line(20_000, "Who writes the notes?")),
        ru = listOf(Line(1_000, "Бета выходит в пятницу."), Line(20_000, "Кто пишет заметки?")),
    ).also { ids += id }

    /**
     * Takes the last path segment and cuts it at the colon, so a path ending in
     * models/gemini-a:streamGenerateContent gives gemini-a.
     */
    private fun model(r: RecordedRequest) = r.requestUrl!!.encodedPath.substringAfterLast('/').substringBefore(':')

    /**
     * Polls every 50 ms and fails with the text of what once sec seconds pass; a condition that is
     * already true returns before any sleep.
     */
    private fun waitFor(sec: Int, what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + sec * 1000L
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /** True when [s] is [fmt] applied to some text. */
    private fun shaped(fmt: (String) -> String, s: String?): Boolean {
        val (pre, post) = fmt("\u0001").split("\u0001")
        return s != null && s.startsWith(pre) && s.endsWith(post)
    }

    @Test fun httpErrorsBecomeUserMessages() {
        val server = mock()
        // A blank key must fail locally with 401 and the no-key message, before any request
        // reaches the server.
        Prefs.apiKey = " "
        var e = assertThrows(GeminiException::class.java) { Gemini.ping("m") }
        assertEquals(401, e.code)
        assertEquals(tr.noApiKey, e.message)
        assertEquals("a blank key sends nothing", 0, server.requestCount)

        Prefs.apiKey = KEY
        server.enqueue(err(400, "API key not valid. Please pass a valid API key."))
        e = assertThrows(GeminiException::class.java) { Gemini.ping("m") }
        assertEquals(400, e.code)
        // An invalid key must start with errKey but not with errKeyAccess, so it is not reported
        // as a key that lacks access.
        assertTrue(e.message, e.message!!.startsWith(tr.errKey) && !e.message!!.startsWith(tr.errKeyAccess))

        server.enqueue(err(404, "models/m-gone is not found for API version v1beta."))
        e = assertThrows(GeminiException::class.java) { Gemini.ping("m-gone") }
        assertEquals(404, e.code)
        assertTrue(e.message, e.message!!.contains(tr.errModelNotFound("m-gone")))

        // A per-day quota with a 5h0m0s wait: 5 × 3600 gives the expected resetSec of 18 000, and
        // the hour count 5 goes into tr.dailyQuota.
        server.enqueue(err(429, "Quota exceeded for metric: generate_content_free_tier_requests, limit: 20, " +
            "model: gemini-day, quota: GenerateRequestsPerDayPerProjectPerModel-FreeTier\nPlease retry in 5h0m0s."))
        e = assertThrows(GeminiException::class.java) { Gemini.ping("m") }
        assertTrue(e.daily)
        assertEquals(18_000L, e.resetSec)
        assertEquals("gemini-day", e.quotaModel)
        assertEquals(tr.dailyQuota("gemini-day", 5), e.message)

        // A per-minute burst is not a daily quota: it keeps its retry delay for a short wait.
        server.enqueue(err(429, "Resource has been exhausted (e.g. check quota).", retryDelay = "2s"))
        e = assertThrows(GeminiException::class.java) { Gemini.ping("m") }
        assertFalse(e.daily)
        assertEquals(429, e.code)
        assertEquals(2, e.retryAfterSec)
    }

    @Test fun chainStopsOnKeyErrorAndSkipsDailyQuotaModel() {
        Prefs.summaryModel = "gemini-a"
        val server = mock { r ->
            when {
                r.getHeader("x-goog-api-key") != KEY -> err(400, "API key not valid. Please pass a valid API key.")
                // Every request with the right key to gemini-a gets a 3 h daily quota, so the
                // chain must move on to its next model.
                model(r) == "gemini-a" -> err(429, "Quota exceeded for metric: x, model: gemini-a, quota: PerDay\nPlease retry in 3h0m0s.")
                else -> sse("Beta on Friday", "Key points\n• beta")
            }
        }
        Prefs.apiKey = "bad"
        val e = assertThrows(GeminiException::class.java) { Gemini.summarize(meeting(1)) }
        assertTrue(e.message, e.message!!.startsWith(tr.errKey))
        // With the wrong key the first model answers 400, and no other model is tried.
        assertEquals("a key error ends the chain", 1, server.requestCount)
        // Drains the recorded request so the takeRequest calls below see only the next summarize.
        server.takeRequest()

        Prefs.apiKey = KEY
        assertEquals("Beta on Friday" to "Key points\n• beta", Gemini.summarize(meeting(1)))
        assertEquals("gemini-a", model(server.takeRequest()))
        val next = model(server.takeRequest())
        // The 3 h wait is recorded in Quota; 60 s of slack allows for the time spent since the
        // answer.
        assertTrue(Quota.remainingSec("gemini-a") > 3 * 3600 - 60)

        Gemini.summarize(meeting(1))
        assertEquals("the blocked model isn't asked again", next, model(server.takeRequest()))
        // One bad-key request, then two in the second run and one in the third: 1 + 2 + 1 = 4.
        assertEquals(4, server.requestCount)
    }

    @Test fun allModelsOnDailyQuotaGiveOneQuotaError() {
        val chain = listOf(Prefs.summaryModel, "gemini-flash-lite-latest", "gemini-3.5-flash-lite", "gemini-3.8-flash")
        stub(chain.toSet(), quota = 0)
        val e = assertThrows(GeminiException::class.java) { Gemini.summarize(meeting(2)) }
        assertEquals(429, e.code)
        assertTrue(e.daily)
        // The expected hours come from Quota's own reset time; h−1 and h+1 are also accepted in
        // case the count rounds differently by the time it is computed here.
        val h = Quota.hours(Quota.secondsToReset())
        assertTrue(e.message, e.message in setOf(tr.allQuota(h), tr.allQuota(h - 1), tr.allQuota(h + 1)))
        chain.forEach { assertTrue(it, Quota.remainingSec(it) > 0) }
    }

    @Test fun thinkingRejectedIsRetriedOnceWithoutThinkingConfig() {
        Prefs.summaryModel = "gemini-no-thinking"
        val server = mock()
        server.enqueue(err(400, "Unable to submit request because thinking_config is not supported by this model."))
        server.enqueue(sse("T", "S"))
        server.enqueue(sse("T2", "S2"))
        assertEquals("T" to "S", Gemini.summarize(meeting(3)))
        // The queue answers in order: the rejection, then the retry without thinkingConfig, both
        // to the same model.
        val bodies = List(2) { server.takeRequest().also { r -> assertEquals("gemini-no-thinking", model(r)) }.body.readUtf8() }
        assertTrue(bodies[0].contains("thinkingConfig"))
        assertFalse(bodies[1].contains("thinkingConfig"))
        assertEquals("T2" to "S2", Gemini.summarize(meeting(3)))
        // The third request, made by the second summarize, carries no thinkingConfig.
        assertFalse("remembered: no thinkingConfig next time", server.takeRequest().body.readUtf8().contains("thinkingConfig"))
    }

    @Test fun summaryRetriesTransientErrorThenSaves() {
        val first = Prefs.summaryModel
        // Counts only requests to the first model. Every answer stays 429 until that model has
        // been asked twice, so the job must retry the whole chain after the delay.
        var rounds = 0
        val server = mock { r ->
            if (model(r) == first) rounds++
            if (rounds < 2) err(429, "Resource has been exhausted (e.g. check quota).", retryDelay = "2s")
            else sse("Beta on Friday", "Key points\n• beta")
        }
        val m = meeting(System.currentTimeMillis())
        MeetingStore.save(m)
        Summaries.request(m.id)
        // Fifteen seconds leave room for at least one 2 s retry delay.
        waitFor(15, "summary") { MeetingStore.get(m.id)!!.summary.isNotBlank() }
        assertEquals("Beta on Friday", MeetingStore.get(m.id)!!.title)
        assertEquals(2, rounds)
        // The summary is saved before the job leaves inProgress, so its end is awaited separately
        // before the error map is checked.
        waitFor(2, "job end") { m.id !in Summaries.inProgress.value }
        assertNull(Summaries.errors.value[m.id])
        assertTrue(server.requestCount > 2)
    }

    @Test fun offlineSummaryWaitsForNetworkThenCompletes() {
        // The port is bound and released at once, so connections to it are refused.
        Prefs.geminiServer = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } // refuses connections
        val m = meeting(System.currentTimeMillis() + 1)
        MeetingStore.save(m)
        Summaries.request(m.id)
        // Three I/O retries (3 + 6 + 12 s), then it waits for a network.
        waitFor(40, "waiting-for-network") { Summaries.errors.value[m.id] != null }
        val msg = Summaries.errors.value[m.id]
        // Only the fixed text around noGemini's argument is matched, since that part depends on
        // the connection failure.
        assertTrue(msg, shaped({ tr.waitingNetwork(tr.noGemini(it)) }, msg))
        waitFor(2, "job end") { m.id !in Summaries.inProgress.value }
        assertEquals("", MeetingStore.get(m.id)!!.summary)

        // A working server is started only now, and every registered network callback is told a
        // network is available, which resumes the waiting job.
        stub(setOf(Prefs.summaryModel))
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor(15, "summary after reconnect") { MeetingStore.get(m.id)!!.summary.isNotBlank() }
        assertTrue(MeetingStore.get(m.id)!!.summary.contains("We ship the beta on Friday."))
        waitFor(2, "job end") { m.id !in Summaries.inProgress.value }
        assertNull(Summaries.errors.value[m.id])
    }

    private companion object { const val KEY = "test-key" }
}
