/*
 * A stand-in for Gemini's REST and Live servers, which can't be reached here. It serves both on
 * 127.0.0.1, with only what the app calls, and computes every answer from what it was sent.
 * There is no speech recognition: the Live "transcripts" describe the loudness stretches it found
 * in the audio (index, duration, loudness), and the "translation" says the same in the target
 * language.
 */
package uz.gavharlabs.livetranslator.stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONObject

/**
 * [keys] are the API keys it accepts, [models] the models it serves. With [dailyQuota] set, each
 * model answers that many REST requests, then 429 with a per-day quota error.
 */
class GeminiStub(
    private val keys: Set<String>,
    private val models: Set<String>,
    private val dailyQuota: Int? = null,
) {
    private val server = MockWebServer()
    private val used = ConcurrentHashMap<String, Int>()
    private val live = ConcurrentHashMap.newKeySet<WebSocket>()

    /** Starts serving and returns the base URL, for Prefs.geminiServer. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    /**
     * Ends every open Live connection from the server side, as a server restart does (close code
     * 1001). MockWebServer's sockets can't be cut without a close frame.
     */
    fun dropLive() {
        live.forEach { it.close(1001, "Going away.") }
        live.clear()
    }

    fun close() {
        dropLive()
        server.shutdown()
    }

    private fun answer(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return error(400, "INVALID_ARGUMENT", "Bad request.")
        if (url.encodedPath.endsWith("BidiGenerateContent") && req.getHeader("Upgrade").equals("websocket", true)) {
            return MockResponse().withWebSocketUpgrade(LiveSocket(url.queryParameter("key").orEmpty()))
        }
        val m = Regex("/v1beta/models/([^/:]+):(generateContent|streamGenerateContent)").matchEntire(url.encodedPath)
            ?: return error(404, "NOT_FOUND", "Method not found.")
        val model = m.groupValues[1]
        if (req.getHeader("x-goog-api-key").orEmpty() !in keys) {
            return error(400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.")
        }
        if (model !in models) {
            return error(404, "NOT_FOUND", "models/$model is not found for API version v1beta, or is not supported for generateContent.")
        }
        val n = used.merge(model, 1) { a, b -> a + b }!!
        if (dailyQuota != null && n > dailyQuota) return quota(model, dailyQuota)

        val body = JSONObject(req.body.readUtf8())
        val parts = body.getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
        val prompt = (0 until parts.length()).joinToString("") { parts.getJSONObject(it).optString("text") }
        val text = when {
            "Transcript:\n" in prompt -> summary(prompt)
            else -> Regex("single word ([^\\s.]+)").find(prompt)?.groupValues?.get(1)
                ?: return error(400, "INVALID_ARGUMENT", "The stand-in answers only the app's check and summary prompts.")
        }
        if (m.groupValues[2] == "generateContent") return json(200, candidate(text))
        // Server-sent events: the answer split at spaces into a few chunks.
        val words = text.split(" ")
        val sse = words.chunked(words.size / 3 + 1).mapIndexed { i, w ->
            "data: " + candidate((if (i > 0) " " else "") + w.joinToString(" ")) + "\n\n"
        }.joinToString("")
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse)
    }

    /** A title and the five sections the prompt names, built from the transcript lines. */
    private fun summary(prompt: String): String {
        val lines = prompt.substringAfter("Transcript:\n").lines()
            .mapNotNull { Regex("^\\[([\\d:]+)] (.+)$").find(it.trim())?.groupValues }
            .map { it[1] to it[2] }
        val titles = prompt.substringAfter("in this order:\n").substringBefore("Summary format:")
            .lines().filter { " — " in it }.map { it.substringBefore(" — ").trim() }
        val none = "• " + (Regex("write \"• (.+?)\"").find(prompt)?.groupValues?.get(1) ?: "-")
        fun items(l: List<Pair<String, String>>, stamp: Boolean = false) =
            l.joinToString("\n") { "• " + (if (stamp) "[${it.first}] " else "") + it.second }.ifEmpty { none }
        val sections = listOf(
            items(lines.take(1)), // essence: how it opened
            items(lines, stamp = true), // key points: every line
            items(lines.drop(1).takeLast(1)), // decisions: how it closed
            none, // tasks: nothing to go on
            items(lines.filter { it.second.trimEnd().endsWith("?") }), // open questions
        )
        val title = lines.firstOrNull()?.second?.split(" ")?.take(6)?.joinToString(" ")?.trimEnd('.', ',', ':', '!', '?')
        return JSONObject()
            .put("title", title ?: none.removePrefix("• "))
            .put("summary", titles.zip(sections).joinToString("\n\n") { (t, s) -> "$t\n$s" })
            .toString()
    }

    /** The free tier's per-day quota error, resetting at midnight Pacific time as the real one. */
    private fun quota(model: String, limit: Int): MockResponse {
        val now = ZonedDateTime.now(ZoneId.of("America/Los_Angeles"))
        val sec = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(now.zone)).seconds
        val msg = "You exceeded your current quota, please check your plan and billing details.\n" +
            "* Quota exceeded for metric: generativelanguage.googleapis.com/generate_content_free_tier_requests, " +
            "limit: $limit, model: $model, quota: GenerateRequestsPerDayPerProjectPerModel-FreeTier\n" +
            "Please retry in ${sec / 3600}h${sec % 3600 / 60}m${sec % 60}s."
        val retry = JSONObject().put("@type", "type.googleapis.com/google.rpc.RetryInfo").put("retryDelay", "${sec}s")
        return error(429, "RESOURCE_EXHAUSTED", msg, JSONArray().put(retry))
    }

    private fun error(code: Int, status: String, message: String, details: JSONArray? = null): MockResponse {
        val e = JSONObject().put("code", code).put("message", message).put("status", status)
        details?.let { e.put("details", it) }
        return json(code, JSONObject().put("error", e))
    }

    private fun json(code: Int, o: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun candidate(text: String) = JSONObject().put(
        "candidates",
        JSONArray().put(
            JSONObject().put(
                "content",
                JSONObject().put("parts", JSONArray().put(JSONObject().put("text", text))).put("role", "model"),
            ),
        ),
    )

    /** One Live session: answers the setup, then turns each loud stretch of audio into a turn. */
    private inner class LiveSocket(private val key: String) : WebSocketListener() {
        private var target = "en"
        private val pending = ByteArrayOutputStream() // received audio short of a whole frame
        private val stretch = ByteArrayOutputStream() // the current stretch, quiet tail included
        private var quiet = 0 // quiet frames since the stretch's last loud one
        private var loudFrames = 0
        private var loudSum = 0.0
        private var count = 0

        override fun onOpen(webSocket: WebSocket, response: Response) {
            live.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = receive(webSocket, JSONObject(text))

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = receive(webSocket, JSONObject(bytes.utf8()))

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            live.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            live.remove(webSocket)
        }

        private fun receive(ws: WebSocket, msg: JSONObject) {
            msg.optJSONObject("setup")?.let { setup ->
                val model = setup.optString("model").removePrefix("models/")
                val instruction = setup.optJSONObject("systemInstruction")?.optJSONArray("parts")
                    ?.optJSONObject(0)?.optString("text").orEmpty()
                when {
                    key !in keys -> ws.close(1007, "API key not valid. Please pass a valid API key.")
                    model !in models -> ws.close(1008, "models/$model is not found for API version v1beta, or is not supported for bidiGenerateContent.".take(123))
                    else -> {
                        // The language the instruction names by its code, e.g. "(ru)".
                        target = Regex("\\(([a-z]{2})\\)").find(instruction)?.groupValues?.get(1) ?: "en"
                        send(ws, JSONObject().put("setupComplete", JSONObject()))
                    }
                }
            }
            val input = msg.optJSONObject("realtimeInput") ?: return
            input.optJSONObject("audio")?.optString("data")?.let { hear(ws, Base64.getDecoder().decode(it)) }
            if (input.optBoolean("audioStreamEnd")) endStretch(ws)
        }

        private fun hear(ws: WebSocket, pcm: ByteArray) {
            pending.write(pcm)
            val all = pending.toByteArray()
            val whole = all.size / FRAME * FRAME
            for (off in 0 until whole step FRAME) frame(ws, all, off)
            pending.reset()
            pending.write(all, whole, all.size - whole)
        }

        /** One 100 ms frame: loud frames start or extend a stretch, ~300 ms of quiet ends it. */
        private fun frame(ws: WebSocket, b: ByteArray, off: Int) {
            var sum = 0.0
            for (i in off until off + FRAME step 2) sample(b, i).let { sum += it * it }
            if (sqrt(sum / (FRAME / 2)) >= THRESHOLD) {
                stretch.write(b, off, FRAME)
                loudFrames++
                loudSum += sum
                quiet = 0
            } else if (loudFrames > 0) {
                stretch.write(b, off, FRAME)
                if (++quiet >= QUIET_FRAMES) endStretch(ws)
            }
        }

        private fun endStretch(ws: WebSocket) {
            if (loudFrames > 0) {
                val pcm = stretch.toByteArray().let { it.copyOf(it.size - quiet * FRAME) }
                val db = (20 * log10(sqrt(loudSum / (loudFrames * FRAME / 2)) / 32768)).roundToInt()
                count++
                val source = if (target == "en") "ru" else "en"
                content(ws, JSONObject().put("inputTranscription", JSONObject().put("text", describe(source, pcm.size / 32000.0, db))))
                content(ws, JSONObject().put("outputTranscription", JSONObject().put("text", describe(target, pcm.size / 32000.0, db))))
                val out = to24k(pcm)
                for (off in out.indices step 48000) { // one second a message
                    val data = Base64.getEncoder().encodeToString(out.copyOfRange(off, min(out.size, off + 48000)))
                    val inline = JSONObject().put("mimeType", "audio/pcm;rate=24000").put("data", data)
                    content(ws, JSONObject().put("modelTurn", JSONObject().put("parts", JSONArray().put(JSONObject().put("inlineData", inline)))))
                }
                content(ws, JSONObject().put("turnComplete", true))
            }
            stretch.reset()
            quiet = 0
            loudFrames = 0
            loudSum = 0.0
        }

        /** One sentence about the current stretch, in [lang]. */
        private fun describe(lang: String, seconds: Double, db: Int): String {
            val s = String.format(Locale.forLanguageTag(lang), "%.1f", seconds)
            return when (lang) {
                "ru" -> "Фрагмент $count: речь длиной $s секунды, громкость $db дБ."
                "hu" -> "Szakasz $count: $s másodperc beszéd, hangerő $db dB."
                "uz" -> "Parcha $count: $s soniya nutq, balandlik $db dB."
                else -> "Stretch $count: $s seconds of speech, loudness $db dB."
            }
        }

        private fun content(ws: WebSocket, c: JSONObject) = send(ws, JSONObject().put("serverContent", c))

        // Like the real server, JSON goes out in binary frames.
        private fun send(ws: WebSocket, o: JSONObject) = ws.send(o.toString().encodeUtf8())
    }

    private companion object {
        const val FRAME = 3200 // 100 ms of 16 kHz PCM16
        const val THRESHOLD = 500.0 // RMS of a loud frame
        const val QUIET_FRAMES = 3

        fun sample(b: ByteArray, i: Int): Double = ((b[i + 1].toInt() shl 8) or (b[i].toInt() and 0xff)).toDouble()

        /** 16 kHz → 24 kHz by linear interpolation. */
        fun to24k(pcm: ByteArray): ByteArray {
            val n = pcm.size / 2
            val out = ByteArray(n * 3 / 2 * 2)
            for (i in 0 until out.size / 2) {
                val pos = i * 2 / 3.0
                val j = pos.toInt()
                val a = sample(pcm, j * 2)
                val b = if (j + 1 < n) sample(pcm, j * 2 + 2) else a
                val v = (a + (b - a) * (pos - j)).roundToInt()
                out[2 * i] = v.toByte()
                out[2 * i + 1] = (v shr 8).toByte()
            }
            return out
        }
    }
}
