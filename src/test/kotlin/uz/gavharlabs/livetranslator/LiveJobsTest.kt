package uz.gavharlabs.livetranslator

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import uz.gavharlabs.livetranslator.stubs.GeminiStub

/** The Live screen's mic and voice buttons, through RecordingService, LiveSession and the Live client to the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, so both caption cards have room
class LiveJobsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    // The intro is marked seen and a key stored before the activity starts: the Live screen comes first, without its key banner.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("intro_seen_v2", true).putString("api_key", KEY).commit()
                base.evaluate()
            }
        }
    }.around(rule)

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var stub: GeminiStub
    private val played = AtomicInteger() // bytes that reached the speaker
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.addAndGet(data.size) }

    /** Someone speaking: 0.8 s of a loud tone, 0.5 s of silence, over and over, read at 2.5× real time. */
    private class Voice : ShadowAudioRecord.AudioRecordSource {
        private var pos = 0L
        override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
            for (i in 0 until size) {
                val t = pos++ % 20_800
                a[off + i] = if (t < 12_800) (8000 * sin(2 * PI * 440 * t / 16_000)).toInt().toShort() else 0
            }
            Thread.sleep(size / 40L)
            return size
        }
    }

    @Before fun setUp() {
        stub = GeminiStub(setOf(KEY), setOf(Prefs.translateModel))
        Prefs.geminiServer = stub.start()
        Prefs.summaryMode = "never"
        shadowOf(app).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS)
        ShadowAudioRecord.setSource(Voice()) // the shadow asks its provider on every read
        ShadowAudioTrack.addAudioDataListener(speaker)
    }

    @After fun tearDown() {
        LiveSession.stop()
        waitFor { LiveSession.phase.value == Phase.IDLE }
        LiveSession.error.value = null
        LiveSession.askSummaryFor.value = null
        LiveSession.finishedMeetingId.value = null
        ShadowAudioTrack.removeAudioDataListener(speaker)
        ShadowAudioRecord.clearSource()
        stub.close()
    }

    /**
     * Waits, and on a timeout says where the session stood. Under Robolectric waitUntil alone does not
     * run the main looper, where RecordingService follows the session, so each poll idles first.
     */
    private fun waitFor(ms: Long = 20_000, cond: () -> Boolean) = try {
        rule.waitUntil(timeoutMillis = ms) { rule.waitForIdle(); cond() }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError(with(LiveSession) {
            "timed out: phase=${phase.value} connected=${connected.value} error=${error.value} speak=${speakOn.value} " +
                "en=${enLines.value.size} ru=${ruLines.value.size} ${ruPartial.value} elapsed=${elapsedMs.value} " +
                "chunks=${audioChunks.value} played=$played notif=${runCatching { notif().text() + notif().actions.map { it.title } }}"
        }, e)
    }

    private fun clickLabel(l: String) =
        SemanticsMatcher("click label $l") { it.config.getOrNull(SemanticsActions.OnClick)?.label == l }

    private fun shown(text: String) = rule.onAllNodes(SemanticsMatcher("text $text") { n ->
        n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().any { it.text == text }
    }).fetchSemanticsNodes().isNotEmpty()

    private fun notif(): Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
    private fun Notification.text() = extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()
    private fun Notification.title() = extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString()
    private fun Notification.hasAction(title: String) = actions.orEmpty().any { it.title == title }

    /** Fires a notification action the way the system would deliver it to the running service. */
    private fun RecordingService.press(title: String) {
        val pi = notif().actions.first { it.title == title }.actionIntent
        onStartCommand(shadowOf(pi).savedIntent, 0, 2)
    }

    /** Taps the mic and runs the service the tap started. */
    private fun tapMicAndRunService(): RecordingService {
        rule.onNodeWithContentDescription(tr.startRecording).performClick()
        rule.waitForIdle()
        val intent = shadowOf(app).nextStartedService
        assertEquals(RecordingService::class.java.name, intent.component?.className)
        return Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test fun micWithoutKeyOpensSettings() {
        Prefs.apiKey = ""
        rule.onNodeWithContentDescription(tr.startRecording).performClick()
        rule.waitForIdle()
        rule.onNodeWithText(tr.apiKeyTitle).assertIsDisplayed()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(Phase.IDLE, LiveSession.phase.value)
    }

    @Test fun recordTranslateVoiceDropReconnectStop() {
        val service = tapMicAndRunService()
        val fg = shadowOf(service)
        assertFalse(fg.isForegroundStopped)
        assertEquals(tr.notifTitle("EN → RU", false), fg.lastForegroundNotification.title())
        assertEquals(tr.notifConnecting, fg.lastForegroundNotification.text())

        // Captions fill in as sentences, on screen and in the notification; the timer runs.
        waitFor {
            LiveSession.enLines.value.isNotEmpty() && LiveSession.ruLines.value.isNotEmpty() &&
                LiveSession.elapsedMs.value >= 1000 && shown(formatDuration(LiveSession.elapsedMs.value))
        }
        assertTrue(LiveSession.connected.value)
        rule.onNodeWithText(tr.statusLive).assertIsDisplayed()
        rule.onNodeWithText(LiveSession.enLines.value[0].text).assertIsDisplayed()
        rule.onNodeWithText(LiveSession.ruLines.value[0].text).assertIsDisplayed()
        waitFor {
            val n = notif()
            n.title() == tr.notifTitle("EN → RU", true) &&
                n.text() == LiveSession.ruPartial.value.ifBlank { LiveSession.ruLines.value.last().text }
        }

        // Voice on with the media volume at zero: a warning, and the model's audio reaches the speaker.
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        rule.onNode(clickLabel(tr.voiceOnAction)).performClick()
        waitFor(5_000) { shown(tr.mediaVolumeZero) }
        assertEquals(tr.mediaVolumeZero, LiveSession.error.value)
        waitFor {
            played.get() > 0 && LiveSession.audioChunks.value > 0 && shown(tr.soundCount(LiveSession.audioChunks.value))
        }
        // The notification's voice action turns it off again.
        waitFor(5_000) { notif().hasAction(tr.notifVoiceOff) }
        service.press(tr.notifVoiceOff)
        assertFalse(LiveSession.speakOn.value)
        waitFor(5_000) { notif().hasAction(tr.notifVoiceOn) && shown(tr.voiceLabel) }

        // The server drops the Live socket: reconnecting shows, then the session carries on.
        val before = LiveSession.enLines.value.size
        stub.dropLive()
        waitFor(5_000) { !LiveSession.connected.value && LiveSession.error.value == tr.reconnecting && shown(tr.reconnecting) }
        waitFor {
            LiveSession.connected.value && LiveSession.error.value == null && LiveSession.enLines.value.size > before
        }
        rule.waitForIdle()
        assertFalse(shown(tr.reconnecting))

        // Stop from the notification: the meeting is saved with both sides and its detail opens.
        service.press(tr.notifStop)
        waitFor { LiveSession.phase.value == Phase.IDLE }
        val m = MeetingStore.get(LiveSession.startedAtWall)!!
        assertTrue(m.en.size > before && m.ru.isNotEmpty())
        assertNull(LiveSession.askSummaryFor.value)
        waitFor(5_000) { shown(m.displayTitle()) }
        rule.onNodeWithText(tr.createSummary).assertIsDisplayed()
        assertTrue(fg.isForegroundStopped)
        assertTrue(fg.isStoppedBySelf)
    }

    @Test fun badKeyEndsSession() {
        Prefs.apiKey = "not-a-key"
        val service = tapMicAndRunService()
        waitFor { LiveSession.phase.value == Phase.IDLE }
        val msg = tr.keyInvalid("API key not valid. Please pass a valid API key.")
        assertEquals(msg, LiveSession.error.value)
        rule.onNodeWithText(msg).assertIsDisplayed()
        rule.onNodeWithContentDescription(tr.startRecording).assertIsDisplayed()
        assertNull(MeetingStore.get(LiveSession.startedAtWall))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    private companion object { const val KEY = "stand-in-key" }
}
