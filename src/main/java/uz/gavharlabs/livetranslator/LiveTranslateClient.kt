package uz.gavharlabs.livetranslator

import android.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * One Gemini Live (BidiGenerateContent) session over a WebSocket: streams microphone PCM,
 * reports both transcriptions and the translated speech, and reconnects after a drop while
 * recording.
 */
class LiveTranslateClient(
    private val apiKey: String,
    private val model: String,
    private val echo: Boolean,
    private val target: String,
    private val listener: Listener,
) {
    interface Listener {
        fun onInputText(text: String)
        fun onOutputText(text: String)
        fun onAudio(pcm24k: ByteArray)
        fun onConnected(connected: Boolean)
        fun onWarning(message: String)
        fun onFatal(message: String)
    }

    private val lock = Any()
    /** Only this socket's callbacks count. A replaced or closed socket is ignored. */
    @Volatile private var ws: WebSocket? = null
    /** True between setupComplete and the end of that socket. */
    @Volatile private var ready = false
    @Volatile private var finishing = false
    @Volatile private var ended = false
    @Volatile private var lastMessageAt = 0L
    private var everReady = false
    private var retries = 0

    /** Connects without blocking; the setup goes out once the socket opens. */
    fun start() = connect()

    /** 16 kHz mono PCM16 little-endian. Dropped while not connected. */
    fun sendAudio(pcm: ByteArray) {
        val s = ws ?: return
        if (!ready || finishing) return
        val data = Base64.encodeToString(pcm, Base64.NO_WRAP)
        s.send("""{"realtimeInput":{"audio":{"data":"$data","mimeType":"audio/pcm;rate=16000"}}}""")
    }

    /**
     * Ends the audio stream, waits for the last transcriptions (returning early once the server
     * is quiet), then closes. Blocks for at most FINISH_WAIT_MS.
     */
    fun finish() {
        val s = synchronized(lock) { finishing = true; ws }
        if (s != null && ready) {
            s.send("""{"realtimeInput":{"audioStreamEnd":true}}""")
            lastMessageAt = System.currentTimeMillis()
            val deadline = lastMessageAt + FINISH_WAIT_MS
            while (ws === s && System.currentTimeMillis() < deadline &&
                System.currentTimeMillis() - lastMessageAt < QUIET_MS
            ) Thread.sleep(100)
        }
        close()
    }

    /** Closes at once, with no reconnect and no further callbacks. */
    private fun close() {
        val s = synchronized(lock) { ended = true; ws.also { ws = null } }
        ready = false
        s?.close(1000, null)
    }

    private fun connect() {
        synchronized(lock) {
            if (ended || finishing) return
            // http → ws, https → wss.
            val url = Prefs.geminiServer.trimEnd('/').replaceFirst(Regex("^http"), "ws") + PATH + apiKey
            val s = http.newWebSocket(Request.Builder().url(url).build(), Callbacks())
            ws = s
            timer.schedule(Runnable {
                if (ws === s && !ready) lost(s, tr.noServerResponse, tr.noServerResponse, refused = false)
            }, SETUP_TIMEOUT_S, TimeUnit.SECONDS)
        }
    }

    /**
     * Socket [s] is gone. A refusal (key, model, quota) or a failure before the first
     * setupComplete ends the session with [message]; a drop after it reconnects a few times,
     * then ends with noLiveConnection([detail]).
     */
    private fun lost(s: WebSocket, detail: String, message: String, refused: Boolean) {
        val retry: Int
        synchronized(lock) {
            if (s !== ws) return
            ws = null
            ready = false
            s.cancel()
            if (ended || finishing) { ended = true; return }
            retry = if (!refused && everReady && retries < MAX_RETRIES) ++retries else 0
            if (retry == 0) ended = true
        }
        if (retry > 0) {
            // Reported once per outage, not on every failed try.
            if (retry == 1) {
                listener.onConnected(false)
                listener.onWarning(tr.reconnecting)
            }
            timer.schedule(Runnable { connect() }, retry * 1000L, TimeUnit.MILLISECONDS)
        } else {
            listener.onFatal(if (everReady && !refused) tr.noLiveConnection(detail) else message)
        }
    }

    private fun onJson(s: WebSocket, text: String) {
        if (s !== ws) return
        lastMessageAt = System.currentTimeMillis()
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (o.has("setupComplete")) {
            synchronized(lock) {
                if (s !== ws) return
                ready = true; everReady = true; retries = 0
            }
            listener.onConnected(true)
        }
        val c = o.optJSONObject("serverContent") ?: return
        c.optJSONObject("inputTranscription")?.optString("text")?.takeIf { it.isNotEmpty() }
            ?.let { listener.onInputText(it) }
        c.optJSONObject("outputTranscription")?.optString("text")?.takeIf { it.isNotEmpty() }
            ?.let { listener.onOutputText(it) }
        val parts = c.optJSONObject("modelTurn")?.optJSONArray("parts") ?: return
        for (i in 0 until parts.length()) {
            val data = parts.optJSONObject(i)?.optJSONObject("inlineData")?.optString("data").orEmpty()
            if (data.isNotEmpty()) listener.onAudio(Base64.decode(data, Base64.DEFAULT))
        }
    }

    private fun setup(): String {
        val lang = Lang.name(target)
        val instruction = "You are a simultaneous interpreter. Interpret everything you hear into $lang ($target), " +
            "keeping the speaker's meaning and tone. Say only the interpretation: never answer, comment or add anything. " +
            if (echo) "Speech that is already in $lang is repeated too, word for word, so the interpretation is a full record of the meeting."
            else "Speech that is already in $lang needs no interpretation: stay silent for it."
        val setup = JSONObject()
            .put("model", "models/" + model.trim().removePrefix("models/"))
            .put("generationConfig", JSONObject().put("responseModalities", JSONArray().put("AUDIO")))
            .put("inputAudioTranscription", JSONObject())
            .put("outputAudioTranscription", JSONObject())
            .put("systemInstruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", instruction))))
        return JSONObject().put("setup", setup).toString()
    }

    private inner class Callbacks : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The lock waits for connect() to store the socket.
            if (synchronized(lock) { webSocket === ws }) webSocket.send(setup())
        }

        override fun onMessage(webSocket: WebSocket, text: String) = onJson(webSocket, text)

        // The real server sends its JSON in binary frames.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onJson(webSocket, bytes.utf8())

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            val refusal = refusalText(code, reason)
            val text = refusal ?: tr.withCode(reason.ifBlank { tr.noDescription }, code)
            lost(webSocket, text, text, refused = refusal != null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onClosing(webSocket, code, reason)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val m = t.message ?: t.javaClass.simpleName
            lost(webSocket, m, tr.noConnection(m), refused = false)
        }
    }

    companion object {
        private const val PATH = "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key="
        private const val SETUP_TIMEOUT_S = 15L
        private const val MAX_RETRIES = 3
        private const val FINISH_WAIT_MS = 5000L
        private const val QUIET_MS = 1500L

        private val http by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS) // a silently dead link fails instead of hanging
                .build()
        }
        private val timer = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "live-timer").apply { isDaemon = true }
        }

        // The real server refuses a bad key with 1007, an unknown model with 1008 and a spent
        // quota with 1011, the cause in the reason text. Any other close gives null.
        private fun refusalText(code: Int, reason: String): String? {
            val r = reason.ifBlank { tr.noDescription }
            return when {
                reason.contains("API key", true) -> tr.keyInvalid(r)
                reason.contains("quota", true) || reason.contains("exceeded", true) -> tr.quotaExceeded(r)
                code == 1008 || reason.contains("not found", true) -> tr.modelUnavailable(r)
                else -> null
            }
        }

        /**
         * Opens a session and waits for setupComplete or a refusal. Returns null when the live
         * model answers, otherwise the failure text. Blocking.
         */
        fun probe(apiKey: String, model: String): String? {
            val done = CountDownLatch(1)
            var result: String? = tr.noServerResponse
            val c = LiveTranslateClient(apiKey, model, false, "en", object : Listener {
                override fun onInputText(text: String) {}
                override fun onOutputText(text: String) {}
                override fun onAudio(pcm24k: ByteArray) {}
                override fun onWarning(message: String) {}
                override fun onConnected(connected: Boolean) {
                    if (connected) { result = null; done.countDown() }
                }
                override fun onFatal(message: String) { result = message; done.countDown() }
            })
            c.start()
            done.await(SETUP_TIMEOUT_S + 5, TimeUnit.SECONDS)
            c.close()
            return result
        }
    }
}
