/*
 * A singleton records 16 kHz mono microphone audio in 100 ms frames, streams it to a
 * LiveTranslateClient, and publishes transcript lines, partial text, input level and connection
 * state as StateFlows. start() resets that state, saves a new Meeting and launches a coroutine
 * that runs recordLoop until stop() or a mic failure clears the recording flag, then runs
 * afterRecording. afterRecording flushes trailing partial sentences, saves or deletes the meeting
 * and returns the phase to IDLE, so the phase goes IDLE, RECORDING, FINISHING, IDLE. Listener
 * callbacks pass incoming text through one SentenceSplitter per side, locked on that splitter, and
 * autosave at most once every five seconds. init supplies the context that createPlayer uses for
 * its media-volume check.
 */
package uz.gavharlabs.livetranslator

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the live-session state and drives the recording lifecycle
 * through the finish pipeline (finish → save → summary).
 */
object LiveSession {
    private const val SR = 16000
    /**
     * 16000 / 10 = 1600 samples, which is 100 ms of audio at the 16 kHz sample rate.
     */
    private const val FRAME = SR / 10 // 100 ms

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the other coroutine
     * or the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    val phase = MutableStateFlow(Phase.IDLE)
    val enLines = MutableStateFlow<List<Line>>(emptyList())
    val ruLines = MutableStateFlow<List<Line>>(emptyList())
    val enPartial = MutableStateFlow("")
    val ruPartial = MutableStateFlow("")
    val connected = MutableStateFlow(false)
    val level = MutableStateFlow(0f)
    val elapsedMs = MutableStateFlow(0L)
    val error = MutableStateFlow<String?>(null)
    /** Set when a meeting was saved. */
    val finishedMeetingId = MutableStateFlow<Long?>(null)
    /**
     * Holds a saved meeting's id when the summary mode is "ask", so observers can offer a summary.
     */
    val askSummaryFor = MutableStateFlow<Long?>(null)
    /** Mirrors Prefs.speakTranslation. */
    val speakOn = MutableStateFlow(false)
    /** Audio chunks received this session. */
    val audioChunks = MutableStateFlow(0)

    private val enSplit = SentenceSplitter()
    private val ruSplit = SentenceSplitter()

    /**
     * The record loop and the elapsed-time ticker both poll this flag; stop() clears it, and
     * recordLoop clears it on every exit.
     */
    @Volatile private var recording = false
    @Volatile private var client: LiveTranslateClient? = null
    @Volatile private var player: PcmPlayer? = null
    @Volatile private var meeting: Meeting? = null
    @Volatile private var startTime = 0L
    /**
     * Stays 0 while capture runs, so snapshot measures the duration up to the current time until
     * the loop ends.
     */
    @Volatile private var stopTime = 0L
    @Volatile private var appContext: Context? = null
    /**
     * Wall-clock time of the last autosave, used by maybeSave as a throttle.
     */
    @Volatile private var lastSave = 0L

    fun init(context: Context) {
        appContext = context.applicationContext
        speakOn.value = Prefs.speakTranslation
    }
    val startedAtWall: Long get() = startTime
    /**
     * Timestamps for lines are offsets from the session start in milliseconds.
     */
    private fun now(): Long = System.currentTimeMillis() - startTime

    private val listener = object : LiveTranslateClient.Listener {
        override fun onInputText(text: String) {
            // start and afterRecording take the same lock, so an append cannot interleave with a
            // flush.
            synchronized(enSplit) {
                val done = enSplit.append(text, now())
                // Only completed sentences become lines; the unfinished remainder is shown as
                // partial text.
                if (done.isNotEmpty()) enLines.update { it + done }
                enPartial.value = enSplit.partial()
            }
            maybeSave()
        }

        override fun onOutputText(text: String) {
            synchronized(ruSplit) {
                val done = ruSplit.append(text, now())
                if (done.isNotEmpty()) ruLines.update { it + done }
                ruPartial.value = ruSplit.partial()
            }
            maybeSave()
        }

        override fun onAudio(pcm24k: ByteArray) {
            audioChunks.update { it + 1 }
            player?.write(pcm24k)
        }

        override fun onConnected(connected: Boolean) {
            this@LiveSession.connected.value = connected
            // Only the reconnecting message is cleared on reconnect, so any other error stays
            // visible.
            if (connected && error.value == tr.reconnecting) error.value = null
        }

        override fun onWarning(message: String) {
            error.value = message
        }

        override fun onFatal(message: String) {
            error.value = message
            // stop() only flips the flag; the actual teardown happens in afterRecording once
            // recordLoop returns.
            stop()
        }
    }

    /** Feeds transcript lines / connected state directly. */
    fun debugInject(original: String?, translation: String?) {
        original?.let { listener.onInputText(it) }
        translation?.let { listener.onOutputText(it) }
        listener.onConnected(true)
    }

    fun start(): Boolean {
        // A start during FINISHING is refused, so a new session cannot overlap the previous one's
        // save.
        if (phase.value != Phase.IDLE) return false
        error.value = null
        enLines.value = emptyList(); ruLines.value = emptyList()
        enPartial.value = ""; ruPartial.value = ""
        connected.value = false
        elapsedMs.value = 0L
        // Flushing at time 0 discards any leftover partial text; the returned card is ignored.
        synchronized(enSplit) { enSplit.flush(0) }
        synchronized(ruSplit) { ruSplit.flush(0) }

        startTime = System.currentTimeMillis()
        stopTime = 0L
        val target = Prefs.targetLang
        val m = Meeting(
            id = startTime,
            startedAt = startTime,
            target = target,
            source = Prefs.sourceLang,
        )
        meeting = m
        MeetingStore.save(m) // a session record exists the moment recording starts

        audioChunks.value = 0
        speakOn.value = Prefs.speakTranslation
        // createPlayer can return null, in which case transcription runs without playback.
        player = if (speakOn.value) createPlayer() else null

        val c = LiveTranslateClient(
            Prefs.apiKey, Prefs.translateModel, Prefs.echoRussian, target, listener
        )
        c.start()
        // The client is assigned before the loop is launched, so recordLoop has a target for
        // sendAudio from its first frame.
        client = c
        recording = true
        phase.value = Phase.RECORDING

        // recordLoop blocks this IO thread until capture ends, and afterRecording then runs in the
        // same coroutine, so finishing always follows capture.
        scope.launch {
            recordLoop()
            afterRecording()
        }
        scope.launch {
            while (recording) {
                elapsedMs.value = System.currentTimeMillis() - startTime
                delay(500)
            }
        }
        return true
    }

    /** Mute/unmute the translated-speech playback for the current session. */
    fun setSpeak(on: Boolean) {
        Prefs.speakTranslation = on
        speakOn.value = on
        // Outside a recording, only the preference changes; start() reads it for the next session.
        if (phase.value == Phase.RECORDING) {
            if (on && player == null) {
                player = createPlayer()
            } else if (!on) {
                player?.release()
                player = null
            }
        }
    }

    private fun createPlayer(): PcmPlayer? {
        val ctx = appContext
        val am = ctx?.getSystemService(AudioManager::class.java)
        // A zero media volume only sets a warning; the player is still created.
        if (am != null &&
            am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
        ) {
            error.value = tr.mediaVolumeZero
        }
        return try {
            PcmPlayer()
        } catch (e: Exception) {
            error.value = tr.voiceFailed(e.message ?: "")
            null // transcription continues without audio
        }
    }

    fun stop() {
        // stop() does not wait for the loop; it moves the phase from RECORDING to FINISHING and
        // returns.
        if (phase.value != Phase.RECORDING) return
        recording = false
        phase.value = Phase.FINISHING
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun recordLoop() {
        val minBuf = AudioRecord.getMinBufferSize(
            SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SR, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, max(minBuf, SR * 2)
            )
        } catch (_: Exception) {
            null
        }
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            error.value = tr.micOpenFailed
            record?.release()
            recording = false
            stopTime = System.currentTimeMillis()
            return
        }
        val buf = ShortArray(FRAME)
        try {
            record.startRecording()
            while (recording) {
                var read = 0
                // read can return fewer samples than asked, so this loop keeps reading until a
                // full 1600-sample frame is filled or recording stops.
                while (read < FRAME && recording) {
                    val n = record.read(buf, read, FRAME - read)
                    if (n < 0) throw IOException("AudioRecord error $n")
                    read += n
                }
                // A short frame means stop was requested mid-frame, and it is dropped instead of
                // sent.
                if (read < FRAME) break
                var sum = 0.0
                for (s in buf) sum += s.toDouble() * s
                val rms = sqrt(sum / FRAME)
                // The level is log-scaled: an RMS of 0 gives 0, an RMS of 100 gives
                // ln(101)/ln(6001) ≈ 0.53, and an RMS of 6000 or more gives 1.
                level.value = (ln(1 + rms) / ln(6001.0)).toFloat().coerceIn(0f, 1f)
                client?.sendAudio(toBytes(buf))
            }
        } catch (e: Exception) {
            // Mic died mid-session — surface it instead of silently ending.
            error.value = tr.micError(e.message ?: "")
        } finally {
            runCatching { record.stop() }
            record.release()
            level.value = 0f
            recording = false
            stopTime = System.currentTimeMillis()
        }
    }

    private fun toBytes(buf: ShortArray): ByteArray {
        // Each frame becomes 16-bit little-endian PCM, so 1600 samples give 3200 bytes.
        val out = ByteBuffer.allocate(buf.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        out.asShortBuffer().put(buf)
        return out.array()
    }

    private fun snapshot(): Meeting? {
        val m = meeting ?: return null
        // Any pending partial text is included as an extra line stamped with the current offset,
        // so autosaves keep unfinished sentences.
        val en = enLines.value + listOfNotNull(
            enPartial.value.ifBlank { null }?.let { Line(now(), it) }
        )
        val ru = ruLines.value + listOfNotNull(
            ruPartial.value.ifBlank { null }?.let { Line(now(), it) }
        )
        return m.copy(
            durationMs = (if (stopTime > 0) stopTime else System.currentTimeMillis()) - startTime,
            en = en,
            ru = ru,
        )
    }

    private fun maybeSave() {
        val now = System.currentTimeMillis()
        // At most one save per 5000 ms, and a failed save is ignored until the next attempt.
        if (now - lastSave < 5000) return
        lastSave = now
        snapshot()?.let { runCatching { MeetingStore.save(it) } }
    }

    private fun afterRecording() {
        try {
            // This covers a loop that ended on its own, such as after a mic failure, without
            // stop() having been called.
            if (phase.value == Phase.RECORDING) phase.value = Phase.FINISHING
            runCatching { client?.finish() }
            client = null
            runCatching { player?.release() }
            player = null
            connected.value = false

            // emit trailing partials as the final cards
            val t = now()
            // The trailing partials are flushed with one shared timestamp, so the final cards on
            // both sides line up.
            synchronized(enSplit) {
                enSplit.flush(t)?.let { card -> enLines.update { it + card } }
                enPartial.value = ""
            }
            synchronized(ruSplit) {
                ruSplit.flush(t)?.let { card -> ruLines.update { it + card } }
                ruPartial.value = ""
            }

            val m = snapshot()
            if (m != null) {
                if (m.isEmpty) {
                    MeetingStore.delete(m.id) // nothing to keep (e.g. instant failure)
                    if (error.value == null) error.value = tr.noSpeech
                } else {
                    MeetingStore.save(m)
                    if (error.value == tr.reconnecting) error.value = null
                    // Modes other than "always" and "ask" request no summary.
                    when (Prefs.summaryMode) {
                        "always" -> Summaries.request(m.id)
                        "ask" -> askSummaryFor.value = m.id
                    }
                    finishedMeetingId.value = m.id
                }
            }
        } catch (t: Throwable) {
            error.value = tr.finishError(t.message ?: "")
        } finally {
            // The phase always returns to IDLE, even if finishing throws, so start() can run
            // again.
            meeting = null
            phase.value = Phase.IDLE
        }
    }

    /**
     * Runs [block], retrying on rate-limit / server errors and I/O failures
     * with growing delays, up to four retries.
     */
    suspend fun <T> withRetry(block: () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: GeminiException) {
                // Only HTTP 429 and codes of 500 or more are retried; any other code is rethrown
                // at once.
                val retryable = e.code == 429 || e.code >= 500
                if (!retryable || attempt >= 4) throw e
                // Without retryAfterSec, the waits are 2, 4, 8 and 16 s for attempts 0 to 3, and
                // every wait is clamped to 1–40 s; block runs at most five times.
                val waitSec = (e.retryAfterSec ?: (2 shl attempt)).coerceIn(1, 40)
                delay(waitSec * 1000L)
            } catch (e: IOException) {
                if (attempt >= 4) throw IOException(tr.noGemini(e.message ?: ""))
                // I/O failures wait 2, 4, 8 and 16 s, and the fifth failure is rethrown as an
                // IOException with the tr.noGemini message.
                delay(2000L shl attempt)
            }
            attempt++
        }
    }
}
