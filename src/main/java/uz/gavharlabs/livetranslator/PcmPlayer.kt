/*
 * Plays mono 16-bit PCM in chunks queued onto one background thread, so write returns at once and
 * chunks play in the order they were queued. The constructor builds and starts the track and
 * throws if it did not initialize. Each write pushes its whole buffer to the track and adds it to
 * bytesPlayed, or records lastError and stops. playTestTone builds its samples and goes through
 * write. release queues teardown behind pending writes, then shuts down the executor.
 */
package uz.gavharlabs.livetranslator

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.sin

/** Streams mono PCM16 audio (24 kHz by default) through AudioTrack in stream mode. */
class PcmPlayer(private val sampleRate: Int = 24000) {
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()
    private val track: AudioTrack

    @Volatile
    var bytesPlayed: Long = 0
        private set

    /** Last AudioTrack/setup error. */
    @Volatile
    var lastError: String? = null
        private set

    init {
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // The buffer is four times the minimum or sampleRate bytes, whichever is larger; at 24000
        // Hz that is at least 24000 bytes, half a second of 16-bit mono.
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(minBuf * 4, sampleRate))
            .build()
        // Fail fast if AudioTrack failed to initialize.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            throw IllegalStateException("AudioTrack not initialized")
        }
        track.setVolume(1f)
        track.play()
    }

    fun write(pcm: ByteArray) {
        exec.execute {
            try {
                // Restarts playback if the track is not playing, so writes after a pause or stop
                // still sound.
                if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
                var off = 0
                while (off < pcm.size) {
                    // In stream mode write can accept fewer bytes than offered, so the loop moves
                    // off forward until the whole chunk is queued; a negative result is an error
                    // code.
                    val n = track.write(pcm, off, pcm.size - off)
                    if (n < 0) { lastError = "AudioTrack.write = $n"; return@execute }
                    off += n
                }
                bytesPlayed += pcm.size
            } catch (e: Exception) {
                lastError = e.message ?: e.javaClass.simpleName
            }
        }
    }

    /** Plays a short two-part 660 Hz beep to check playback. */
    fun playTestTone() {
        val dur = 0.80
        // At 24000 Hz this is 19200 samples, written as 38400 little-endian bytes.
        val n = (sampleRate * dur).toInt()
        val buf = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) {
            val t = i.toDouble() / sampleRate
            // Tone sounds from 0 to 0.3 s and from 0.45 to 0.75 s at amplitude 9000 out of 32767,
            // with silence between and after.
            val inFirst = t < 0.3
            val inSecond = t in 0.45..0.75
            val s = if (inFirst || inSecond) {
                (sin(2.0 * Math.PI * 660.0 * t) * 9000).toInt()
            } else 0
            buf.putShort(s.toShort())
        }
        write(buf.array())
    }

    fun release() {
        exec.execute {
            runCatching {
                track.pause(); track.flush(); track.stop(); track.release()
            }
        }
        // shutdown still lets the queued teardown run; any later write is rejected by the
        // executor.
        exec.shutdown()
    }
}
