package uz.gavharlabs.livetranslator.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import androidx.compose.runtime.collectAsState
import uz.gavharlabs.livetranslator.LiveSession
import uz.gavharlabs.livetranslator.Phase
import uz.gavharlabs.livetranslator.Prefs
import uz.gavharlabs.livetranslator.R
import uz.gavharlabs.livetranslator.RecordingService
import uz.gavharlabs.livetranslator.formatDuration
import uz.gavharlabs.livetranslator.tr

private const val WAVE_BARS = 40
private val LiveBlobs = listOf(
    Blob(-130f, -90f, 360f, blobIndigo),
    Blob(190f, 250f, 380f, blobViolet),
    Blob(-120f, 520f, 320f, blobCyan),
    Blob(70f, 650f, 260f, blobPink),
)

private fun startRecording(ctx: Context) {
    // On API 26+ this starts the service as a foreground service, which must then call
    // startForeground promptly. Older versions fall back to a plain start.
    ContextCompat.startForegroundService(ctx, Intent(ctx, RecordingService::class.java))
}

@Composable
fun LiveScreen(onHistory: () -> Unit, onSettings: () -> Unit) {
    val ctx = LocalContext.current
    val c = G.c

    val phase by LiveSession.phase.collectAsState()
    val enLines by LiveSession.enLines.collectAsState()
    val ruLines by LiveSession.ruLines.collectAsState()
    val enPartial by LiveSession.enPartial.collectAsState()
    val ruPartial by LiveSession.ruPartial.collectAsState()
    val connected by LiveSession.connected.collectAsState()
    val speakOn by LiveSession.speakOn.collectAsState()
    val audioChunks by LiveSession.audioChunks.collectAsState()
    val elapsedMs by LiveSession.elapsedMs.collectAsState()
    val error by LiveSession.error.collectAsState()

    // Read once per composition entry. onMicTap re-reads Prefs.apiKey on every tap, so the banner
    // and the tap path can disagree until this screen is recomposed from scratch.
    val hasKey = remember { Prefs.apiKey.isNotBlank() }

    var outLang by remember { mutableStateOf(Prefs.targetLang) }
    var inLang by remember { mutableStateOf(Prefs.sourceLang) }
    // Remembered so one lambda instance is passed on every recomposition. It updates the screen
    // state and the stored preferences together.
    val switchLangs = remember {
        { newIn: String, newOut: String ->
            // the language is chosen before recording starts
            inLang = newIn; outLang = newOut; Prefs.sourceLang = newIn; Prefs.targetLang = newOut
        }
    }
    val recording = phase == Phase.RECORDING
    // Only the original-side partial is counted, and the translation partial is not. This decides
    // whether the idle footer says the recording was saved.
    val hasText = enLines.isNotEmpty() || ruLines.isNotEmpty() || enPartial.isNotBlank()

    // live amplitude history for the waveform
    val bars = remember { mutableStateListOf<Float>().apply { repeat(40) { add(0f) } } }
    LaunchedEffect(recording) {
        // The effect restarts whenever `recording` flips, which cancels the sampling loop. Leaving
        // the recording state flattens every bar and exits without starting a new loop.
        if (!recording) { for (i in bars.indices) bars[i] = 0f; return@LaunchedEffect }
        while (isActive) {
            // The level is polled rather than collected, so the waveform advances at a fixed pace
            // however often the level changes.
            val lvl = LiveSession.level.value
            // Dropping the oldest sample before appending keeps the list at exactly 40 entries,
            // with the newest bar at the end. At one sample per 70 ms, the strip spans about 2.8
            // s.
            bars.removeAt(0)
            // Maps the level linearly onto 0..1 and clamps it, e.g. 0.36 or less gives 0, 0.62
            // gives 0.5, and 0.88 or more gives 1.
            bars.add(((lvl - 0.36f) / 0.52f).coerceIn(0f, 1f))
            delay(70)
        }
    }

    // runtime permissions, then start
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS is a runtime permission only from API 33. This list must match
            // the one built in onMicTap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Recording starts only if every requested permission was granted. Any denial leaves the
        // screen idle without a message.
        if (needed.all { perms[it] == true }) startRecording(ctx)
    }
    val onMicTap: () -> Unit = {
        when {
            // Taps are ignored while the session is finishing.
            phase == Phase.FINISHING -> {}
            // A running service receives this intent through onStartCommand, so the stop request
            // reaches it as an action rather than destroying it outright.
            phase == Phase.RECORDING -> ctx.startService(Intent(ctx, RecordingService::class.java).apply {
                action = RecordingService.ACTION_STOP
            })
            // Without a key the user is sent to settings before any permission prompt.
            Prefs.apiKey.isBlank() -> onSettings()
            else -> {
                val needed = buildList {
                    add(Manifest.permission.RECORD_AUDIO)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        add(Manifest.permission.POST_NOTIFICATIONS)
                }
                val allGranted = needed.all {
                    androidx.core.content.ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
                }
                if (allGranted) startRecording(ctx) else permLauncher.launch(needed.toTypedArray())
            }
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        GlassBackground(LiveBlobs)

        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── Header ──
            Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                LogoMark(50.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Blabla", style = ts(25, 800, 28, -0.5f), color = c.text)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The status is green only when recording and connected. While recording
                        // without a connection it is amber.
                        val statusOpen = recording && connected
                        Dot(
                            color = when {
                                statusOpen -> Brand.green
                                recording -> Color(0xFFF59E0B)
                                else -> c.text.copy(alpha = 0.4f)
                            },
                            size = 9.dp, glow = statusOpen
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(
                            when {
                                statusOpen -> tr.statusLive
                                recording -> tr.connecting
                                phase == Phase.FINISHING -> tr.finishingTranslation
                                else -> tr.readyToRecord
                            }, style = ts(15, 500), color = c.muted
                        )
                    }
                }
                RoundGlassButton(R.drawable.g_history, tr.history, onHistory)
                Spacer(Modifier.width(12.dp))
                RoundGlassButton(R.drawable.g_sliders, tr.settings, onSettings)
            }

            if (!hasKey) KeyBanner(onSettings)

            // ── Original caption ──
            TranscriptCard(
                label = inLang, captionTag = tr.captionOriginal,
                finished = enLines.map { it.text },
                partial = enPartial.orEmpty(),
                placeholder = tr.sourceHint(inLang), primary = recording, showCursor = false,
                modifier = Modifier.weight(0.38f)
            )

            // ── Language pair bar (picked before recording) ──
            LangPairBar(inLang, outLang, enabled = phase == Phase.IDLE, onSelect = switchLangs)

            // ── Translation caption ──
            TranscriptCard(
                label = outLang, captionTag = tr.captionTranslation,
                finished = ruLines.map { it.text },
                partial = ruPartial.orEmpty(),
                placeholder = tr.targetHint(outLang), primary = recording, showCursor = true,
                modifier = Modifier.weight(0.62f)
            )

            // During the fade-out `error` may already be null, so orEmpty() keeps the text empty
            // rather than failing.
            AnimatedVisibility(error != null, enter = fadeIn(), exit = fadeOut()) {
                Text(
                    error.orEmpty(), style = ts(14, 500, 17), color = Ios.red,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                        .background(Ios.red.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                )
            }

            // ── Record dock: waveform + timer + voice toggle + mic ──
            Column(
                Modifier.fillMaxWidth()
                    .glassCard(corner = 32.dp)
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Waveform(bars, active = recording)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // timer
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Tabular digits keep the timer width fixed while the numbers change.
                        Text(
                            formatDuration(elapsedMs),
                            style = ts(32, 700, 36, -0.5f).copy(fontFeatureSettings = "tnum"),
                            color = if (recording) c.text else c.text.copy(alpha = 0.7f)
                        )
                        Text(
                            when {
                                // IDLE with any text is checked before plain IDLE, so a finished
                                // session reads as saved.
                                phase == Phase.IDLE && hasText -> tr.recordingSaved
                                phase == Phase.IDLE -> tr.ready
                                phase == Phase.RECORDING && connected -> tr.translating
                                phase == Phase.RECORDING -> tr.connecting
                                else -> tr.finishingShort
                            }, style = ts(15, 500), color = c.muted
                        )
                    }
                    RecordButton(phase, onMicTap)
                    // voice toggle
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        // Toggles against the value from this composition. A tap before
                        // recomposition sends the same inverse again.
                        val toggleSpeak = { LiveSession.setSpeakOn(!speakOn) }
                        HeadphonesButton(speakOn, toggleSpeak)
                        // The chunk count is shown only while recording with voice on. Otherwise a
                        // static label is shown.
                        Text(
                            if (speakOn && recording) tr.soundCount(audioChunks)
                            else if (speakOn) tr.voiceOnLabel else tr.voiceLabel,
                            style = ts(14, if (speakOn) 600 else 500),
                            color = if (speakOn) c.accentText else c.muted
                        )
                    }
                }
            }
        }
    }
}
