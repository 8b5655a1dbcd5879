/*
 * Runs a microphone foreground service driven by intent actions: a plain start goes foreground and
 * starts LiveSession, while the STOP and VOICE actions from the notification's buttons are passed
 * on to LiveSession. After the first successful start, one coroutine on the main thread combines
 * five LiveSession flows into NotifState snapshots and reposts the notification on each change.
 * When the phase turns IDLE, it removes the notification, stops the service and cancels itself.
 * The `following` flag keeps a repeated start from launching a second collector, and it tells
 * onStartCommand whether the service is watching a session.
 */
package uz.gavharlabs.livetranslator

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Keeps the live session alive in the background as a microphone
 * foreground service, with a notification that follows [LiveSession].
 */
class RecordingService : Service() {
    /**
     * Uses the main dispatcher, so the collector and onStartCommand touch `following` on the same
     * thread; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Set only after a successful start, and cleared when the collector sees IDLE.
     */
    private var following = false

    /** Snapshot of the session fields the notification shows. */
    private data class NotifState(
        val phase: Phase, val connected: Boolean, val lines: List<Line>, val partial: String, val speak: Boolean,
    ) {
        /** The translation being spoken, else the last finished sentence. */
        val text get() = partial.ifBlank { lines.lastOrNull()?.text ?: "" }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any intent without one of the two actions counts as a start request.
        when (intent?.action) {
            ACTION_STOP -> LiveSession.stop()
            // Flips whatever speakOn holds right now, so two quick taps cancel each other out.
            ACTION_VOICE -> LiveSession.setSpeak(!LiveSession.speakOn.value)
            else -> begin()
        }
        // A stray action that reached a service which never went foreground ends it again.
        if (!following) stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun begin() {
        try {
            // Goes foreground with a notification built from the session's present state; an
            // exception here or from start() lands in the catch.
            ServiceCompat.startForeground(
                this, NOTIF_ID, build(current()),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
            // false means a session is already running; the notification just keeps following it.
            LiveSession.start()
        } catch (e: Exception) {
            // Surfaced through the session's error flow, as empty text when the exception has no
            // message.
            LiveSession.error.value = tr.recordStartFailed(e.message ?: "")
            // Only a service that was never following drops foreground, so a failed repeated start
            // leaves the running session's notification in place.
            if (!following) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            return
        }
        // A repeated start reuses the collector that is already running.
        if (following) return
        following = true
        // start() has already set RECORDING, so an IDLE seen from here on means the session ended.
        scope.launch {
            // Emits once all five flows have a value and again on any change; the constructor
            // reference takes them in this order.
            combine(
                LiveSession.phase, LiveSession.connected, LiveSession.ruLines,
                LiveSession.ruPartial, LiveSession.speakOn, ::NotifState,
            ).collect { v ->
                if (v.phase == Phase.IDLE) {
                    // Cleared first so that a later start can launch a fresh collector.
                    following = false
                    ServiceCompat.stopForeground(this@RecordingService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    // Ends only this launched coroutine, since the SupervisorJob scope is left
                    // open.
                    cancel()
                } else {
                    // The same NOTIF_ID replaces the foreground notification in place, and
                    // setOnlyAlertOnce keeps updates quiet.
                    getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, build(v))
                }
            }
        }
    }

    /**
     * Read synchronously so the first notification exists before the collector's first emission.
     */
    private fun current() = NotifState(
        LiveSession.phase.value, LiveSession.connected.value, LiveSession.ruLines.value,
        LiveSession.ruPartial.value, LiveSession.speakOn.value,
    )

    private fun build(v: NotifState): Notification {
        val pair = Lang.code(Prefs.sourceLang) + " → " + Lang.code(Prefs.targetLang)
        // The first match wins: FINISHING shows its label even while text is present, and a
        // connected session with no text falls through to notifSpeak.
        val text = when {
            v.phase == Phase.FINISHING -> tr.notifFinishing
            v.phase == Phase.SUMMARIZING -> tr.notifSummarizing
            v.text.isNotBlank() -> v.text
            !v.connected -> tr.notifConnecting
            else -> tr.notifSpeak
        }
        // Request codes 0, 1 and 2 with distinct actions keep the three pending intents apart;
        // UPDATE_CURRENT refreshes each one on every rebuild.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP), flags,
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, RecordingService::class.java).setAction(ACTION_STOP), flags,
        )
        val voice = PendingIntent.getService(
            this, 2, Intent(this, RecordingService::class.java).setAction(ACTION_VOICE), flags,
        )
        val b = NotificationCompat.Builder(this, App.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(tr.notifTitle(pair, v.connected))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        if (v.speak) b.setSubText(tr.notifVoiceTag)
        // Stop only makes sense while recording; later phases just show progress.
        if (v.phase == Phase.RECORDING) {
            b.addAction(0, tr.notifStop, stop)
            // The label names what the tap will do, the opposite of the current voice state.
            b.addAction(0, if (v.speak) tr.notifVoiceOff else tr.notifVoiceOn, voice)
        }
        return b.build()
    }

    override fun onDestroy() {
        // Stops the collector if the service dies before the session reaches IDLE.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "uz.gavharlabs.livetranslator.action.STOP"
        const val ACTION_VOICE = "uz.gavharlabs.livetranslator.action.VOICE"
        private const val NOTIF_ID = 1
    }
}
