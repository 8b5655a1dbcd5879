/*
 * Shows the live transcription and translation screen and drives recording from it. Each
 * LiveSession flow is collected into state, so the phase, the caption lines, partial text,
 * connection, voice toggle, chunk count, timer and error all recompose the screen when they emit.
 * A tap on the mic goes through onMicTap. Stopping sends RecordingService an ACTION_STOP intent.
 * Starting needs an API key in Prefs and then the runtime permissions before the service is
 * started in the foreground. The language pair lives in local state mirrored into Prefs and can
 * only be edited while the phase is IDLE. The waveform keeps its own rolling buffer sampled from
 * LiveSession.level.
 */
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
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import uz.gavharlabs.livetranslator.Lang
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.DpOffset
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.scale

/**
 * Length of the waveform history. The bar list is filled with this many zeros and every sample
 * shifts one out as it adds one, so the count never changes.
 */
private const val WAVE_BARS = 40
/**
 * A fixed decoration list for GlassBackground. It is built once at top level instead of on every
 * recomposition.
 */
private val LiveBlobs = listOf(
    Blob(-130f, -90f, 360f, blobIndigo),
    Blob(190f, 250f, 380f, blobViolet),
    Blob(-120f, 520f, 320f, blobCyan),
    Blob(70f, 650f, 260f, blobPink),
)

/**
 * ContextCompat picks startForegroundService on Android 8 and later. That call is used both here
 * and after a permission grant, so every start path goes through the foreground variant.
 */
private fun startRecording(ctx: Context) {
    ContextCompat.startForegroundService(ctx, Intent(ctx, RecordingService::class.java))
}

/**
 * Reads all live state from LiveSession flows and sends user intent back out: mic taps become
 * service intents, the voice toggle calls LiveSession.setSpeak, and language picks update local
 * state and Prefs. onHistory and onSettings are only forwarded to buttons. Settings is also opened
 * when the mic is tapped without an API key.
 */
@Composable
fun LiveScreen(onHistory: () -> Unit, onSettings: () -> Unit) {
    val ctx = LocalContext.current
    val c = G.c

    // Each collectAsState subscribes for as long as the screen is composed. A new emission
    // recomposes only the readers of that value.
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

    // Remembered once, so the banner reflects the key as it was when the screen entered
    // composition. onMicTap re-reads Prefs.apiKey on every tap instead.
    val hasKey = remember { Prefs.apiKey.isNotBlank() }

    // Seeded from Prefs. switchLangs writes the same values back so the pair survives leaving the
    // screen.
    var outLang by remember { mutableStateOf(Prefs.targetLang) }
    var inLang by remember { mutableStateOf(Prefs.sourceLang) }
    // The lambda is remembered so the same instance reaches LangPairBar on every recomposition.
    // LangPairBar uses onChange as a remember key, so a fresh lambda each time would rebuild its
    // callbacks needlessly.
    val switchLangs = remember {
        { newIn: String, newOut: String ->
            // the language is chosen before recording starts
            inLang = newIn; outLang = newOut; Prefs.sourceLang = newIn; Prefs.targetLang = newOut
        }
    }
    // Only RECORDING counts here. FINISHING and SUMMARIZING are handled separately as busy states
    // further down.
    val recording = phase == Phase.RECORDING
    // Used only for the IDLE subtitle, to tell "saved" apart from "ready". Only the original
    // side's partial text is checked, not the translation's.
    val hasText = enLines.isNotEmpty() || ruLines.isNotEmpty() || enPartial.isNotBlank()

    // live amplitude history for the waveform
    val bars = remember { mutableStateListOf<Float>().apply { repeat(WAVE_BARS) { add(0f) } } }
    // Keyed on recording, so the effect restarts whenever recording flips. When it turns false,
    // the old loop is cancelled and this run zeroes every bar and returns. While recording, it
    // samples every 70 ms until cancelled.
    LaunchedEffect(recording) {
        if (!recording) { for (i in bars.indices) bars[i] = 0f; return@LaunchedEffect }
        while (isActive) {
            // Reads the current value directly rather than collecting it. Each bar therefore shows
            // the level at that 70 ms tick, not every emission.
            val lvl = LiveSession.level.value
            bars.removeAt(0)
            // Maps the raw level to 0..1: 0.36 gives 0, 0.62 gives (0.26 / 0.52) = 0.5, and 0.88
            // or more clamps to 1. Anything below 0.36 draws as a flat bar.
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // onMicTap always launches with the full needed list, so the result map has every entry. A
        // denied or missing permission leaves recording unstarted and sets no error message.
        if (needed.all { perms[it] == true }) startRecording(ctx)
    }
    // The order of branches matters: FINISHING is ignored, RECORDING stops, a missing key opens
    // settings, and only then are permissions checked. SUMMARIZING is not matched and would fall
    // to the start branch, but RecordButton disables its click in that phase.
    val onMicTap: () -> Unit = {
        when {
            phase == Phase.FINISHING -> {}
            // The stop request goes to the already running service through startService with
            // ACTION_STOP, not through a LiveSession call.
            phase == Phase.RECORDING -> ctx.startService(Intent(ctx, RecordingService::class.java).apply {
                action = RecordingService.ACTION_STOP
            })
            Prefs.apiKey.isBlank() -> onSettings()
            else -> {
                val needed = buildList {
                    add(Manifest.permission.RECORD_AUDIO)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        add(Manifest.permission.POST_NOTIFICATIONS)
                }
                val allGranted = needed.all {
                    ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
                }
                // If anything is missing, the whole list is requested, including permissions
                // already granted. The launcher callback then starts recording once all are
                // granted.
                if (allGranted) startRecording(ctx) else permLauncher.launch(needed.toTypedArray())
            }
        }
    }

    // The glass background is drawn first, filling the box. The content column sits above it with
    // system bar insets applied.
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
                        // Green only when recording and connected, amber while recording but not
                        // yet connected, faded text colour otherwise. The glow is tied to the
                        // green case.
                        val statusOpen = recording && connected
                        Dot(
                            color = when {
                                statusOpen -> Brand.Green
                                recording -> Color(0xFFF59E0B)
                                else -> c.text.copy(alpha = 0.4f)
                            },
                            size = 9.dp, glow = statusOpen
                        )
                        Spacer(Modifier.width(7.dp))
                        // The header status covers all four phases. RECORDING is split by
                        // connection, so "connecting" shows until the session reports connected.
                        Text(
                            when {
                                statusOpen -> tr.statusLive
                                recording -> tr.connecting
                                phase == Phase.FINISHING -> tr.finishingTranslation
                                phase == Phase.SUMMARIZING -> tr.summarizing
                                else -> tr.readyToRecord
                            }, style = ts(15, 500), color = c.muted
                        )
                    }
                }
                RoundGlassButton(R.drawable.g_history, tr.history, onHistory)
                Spacer(Modifier.width(12.dp))
                RoundGlassButton(R.drawable.g_sliders, tr.settings, onSettings)
            }

            // The banner opens settings. Below it, the two transcript cards split the remaining
            // height 38/62 through weights: the original text on top, the framed translation
            // below. The language bar between them is enabled only in IDLE.
            if (!hasKey) KeyBanner(onSettings)

            // ── Original caption ──
            TranscriptCard(
                lang = inLang, caption = tr.captionOriginal,
                history = enLines.map { it.text },
                live = enPartial.orEmpty(),
                placeholder = tr.sourceHint(inLang), listening = recording, frame = false,
                modifier = Modifier.weight(0.38f)
            )

            // ── Language pair bar (picked before recording) ──
            LangPairBar(inLang, outLang, enabled = phase == Phase.IDLE, onChange = switchLangs)

            // ── Translation caption ──
            TranscriptCard(
                lang = outLang, caption = tr.captionTranslation,
                history = ruLines.map { it.text },
                live = ruPartial.orEmpty(),
                placeholder = tr.targetHint(outLang), listening = recording, frame = true,
                modifier = Modifier.weight(0.62f)
            )

            // Shown whenever LiveSession.error holds text and faded out when it returns to null.
            AnimatedVisibility(error != null, enter = fadeIn(), exit = fadeOut()) {
                Text(
                    error.orEmpty(), style = ts(14, 500, 17), color = Brand.RedA,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                        .background(Brand.RedA.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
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
                // Receives the live snapshot list, so each shift in the sampling effect redraws
                // the bars. active switches between scaled heights and flat placeholders.
                Waveform(bars, active = recording)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // timer
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The "tnum" font feature asks for tabular figures. Every digit then takes
                        // the same width and the timer does not shift sideways as it counts.
                        Text(
                            formatDuration(elapsedMs),
                            style = ts(32, 700, 36, -0.5f).copy(fontFeatureSettings = "tnum"),
                            color = if (recording) c.text else c.text.copy(alpha = 0.7f)
                        )
                        // The subtitle under the timer: IDLE shows "saved" if any transcript text
                        // remains from the last run, and any phase not listed (FINISHING,
                        // SUMMARIZING) shows the short finishing label.
                        Text(
                            when {
                                phase == Phase.IDLE && hasText -> tr.recordingSaved
                                phase == Phase.IDLE -> tr.ready
                                phase == Phase.RECORDING && connected -> tr.translating
                                phase == Phase.RECORDING -> tr.connecting
                                else -> tr.finishingShort
                            }, style = ts(15, 500), color = c.muted
                        )
                    }
                    // Sits between two weight(1f) columns, so it stays horizontally centred
                    // whatever the side labels contain.
                    RecordButton(phase, onMicTap)
                    // voice toggle
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        // Captures speakOn from this composition. The next recomposition after the
                        // flow emits builds a new lambda with the updated value.
                        val toggleSpeak = { LiveSession.setSpeak(!speakOn) }
                        HeadphonesButton(speakOn, toggleSpeak)
                        // While speaking during a recording, the label shows the audio chunk count
                        // from LiveSession; otherwise it shows the on or off label.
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

/**
 * Thin accessors over state holders. They read or write .value when called, so callers can pass
 * the holder and still get the current value rather than a snapshot.
 */
private fun sourceLang(s: MutableState<String>) = s.value

private fun setSourceLang(s: MutableState<String>, v: String) { s.value = v }

private fun targetLang(s: MutableState<String>) = s.value

private fun setTargetLang(s: MutableState<String>, v: String) { s.value = v }

/**
 * Reads the phase at call time, which lets onRecordClick act on the value current at the moment of
 * the click.
 */
private fun phaseOf(s: State<Phase>) = s.value

private fun errorText(s: State<String?>) = s.value

private fun isSpeakOn(s: State<Boolean>) = s.value

/**
 * Does the same work as switchLangs in LiveScreen, but on MutableState holders. Local state is
 * updated first, then both languages are persisted to Prefs.
 */
private fun onLangSelected(
    src: MutableState<String>, dst: MutableState<String>, newSrc: String, newDst: String,
) {
    setSourceLang(src, newSrc)
    setTargetLang(dst, newDst)
    Prefs.sourceLang = newSrc
    Prefs.targetLang = newDst
}

/**
 * Ignores the result map and re-checks only RECORD_AUDIO with the system. A denied notification
 * permission therefore does not block recording. A denied mic puts tr.micPermission into
 * LiveSession.error, which the error text shows.
 */
private fun onPermissionResult(context: Context, result: Map<String, Boolean>) {
    val granted = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
    if (granted) startRecording(context) else LiveSession.error.value = tr.micPermission
}

/**
 * Another click path. Unlike onMicTap, it requests only the missing permissions and stops through
 * LiveSession.stop() instead of a service intent. It does nothing in FINISHING or SUMMARIZING.
 */
private fun onRecordClick(
    launchSetup: () -> Unit,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    phase: State<Phase>,
) {
    when (phaseOf(phase)) {
        Phase.IDLE -> {
            if (Prefs.apiKey.isBlank()) launchSetup()
            else {
                val needed = mutableListOf(Manifest.permission.RECORD_AUDIO)
                // Notifications need a runtime permission from Android 13 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    needed += Manifest.permission.POST_NOTIFICATIONS
                // For example, on Android 13 with the mic granted but notifications not, missing
                // holds only POST_NOTIFICATIONS and just that one is requested.
                val missing = needed.filter {
                    ContextCompat.checkSelfPermission(context, it) !=
                        PackageManager.PERMISSION_GRANTED
                }
                if (missing.isEmpty()) startRecording(context)
                else permissionLauncher.launch(missing.toTypedArray())
            }
        }
        Phase.RECORDING -> LiveSession.stop()
        else -> Unit
    }
}

// ─── Error banner ───────────────────────────────────────────────────────────

@Composable
private fun AnimatedVisibilityScope.errorBannerContent(
    error: State<String?>,
) {
    // The AnimatedVisibilityScope receiver means this can only be called inside an
    // AnimatedVisibility content block. A null error renders as an empty banner text.
    ErrorBanner(errorText(error) ?: "")
}

/**
 * Reads the holder at call time, so repeated calls keep flipping from the latest value.
 */
private fun toggleSpeak(speak: State<Boolean>) =
    LiveSession.setSpeak(!isSpeakOn(speak))

// ─── Key setup banner ───────────────────────────────────────────────────────

@Composable
private fun KeyBanner(onClick: () -> Unit) {
    // Modifier order matters here. The shadow comes before clip so it is not clipped away. clip
    // comes before background and clickable so the gradient and ripple follow the 24 dp shape.
    // padding comes last so the whole padded row is the touch target.
    val shape = RoundedCornerShape(24.dp)
    val base = Brand.Indigo
    val accent = Brand.Violet
    Row(
        Modifier.fillMaxWidth()
            .shadow(14.dp, shape, ambientColor = base, spotColor = base)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(base.copy(alpha = 0.95f), accent.copy(alpha = 0.90f))))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A light rounded tile behind a dark key icon. It keeps its contrast against the
        // indigo-to-violet gradient.
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.85f)),
            contentAlignment = Alignment.Center,
        ) { GIcon(R.drawable.g_key, Color(0xFF15132B), 22.dp) }
        Spacer(Modifier.width(14.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(tr.addKey, style = ts(18, 700), color = Color.White)
            Text(tr.addKeySub, style = ts(15, 500),
                color = Color.White.copy(alpha = 0.85f))
        }
        GIcon(R.drawable.g_arrow_right, Color.White, 22.dp)
    }
}

/**
 * Shows one side of the transcript. Finished phrases come from history and the in-progress phrase
 * from live, or a placeholder if both are empty. frame picks the larger, tinted style used for the
 * translation side. The pill's blinking dot appears only while listening.
 */
@Composable
private fun TranscriptCard(
    lang: String, caption: String, history: List<String>, live: String,
    placeholder: String, listening: Boolean, frame: Boolean, modifier: Modifier = Modifier
) {
    val c = G.c
    val scroll = rememberScrollState()
    // follow the newest text: re-run when a phrase is added or the live
    // line grows by another 16 characters
    LaunchedEffect(history.size, live.length / 16) {
        // Waits briefly so the newly added text has been measured and maxValue includes it before
        // scrolling.
        delay(40)
        scroll.animateScrollTo(scroll.maxValue)
    }
    val blink = rememberInfiniteTransition(label = "blink")
    // Alpha swings 1 → 0.3 → 1, with each half taking 600 ms. It drives the listening dot in the
    // pill.
    val dim by blink.animateFloat(
        1f, 0.3f,
        infiniteRepeatable(tween(600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "b"
    )

    // The framed translation card uses 28 sp semibold with 36 sp lines. The original side uses 19
    // sp regular with 27 sp lines.
    val bodyStyle = if (frame) ts(28, 600, line = 36, spacing = -0.3f)
    else ts(19, 400, line = 27)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .glassCard(30.dp, tint = if (frame) accentTint() else null)
            .padding(
                start = if (frame) 20.dp else 18.dp, top = 14.dp,
                end = if (frame) 20.dp else 18.dp, bottom = 16.dp
            ),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Pill(
                Lang.label(lang),
                prominent = frame,
                leading = if (listening) ({
                    Box(
                        Modifier
                            .padding(end = 4.dp)
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(Brand.RedA.copy(alpha = dim))
                    )
                }) else null
            )
            Spacer(Modifier.weight(1f))
            Text(
                caption,
                color = if (frame) c.accentText.copy(alpha = 0.85f) else c.faint,
                style = ts(14, 500)
            )
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Blank live text with no history counts as empty. Whitespace-only partials still show
            // the placeholder.
            if (history.isEmpty() && live.isBlank()) {
                Text(
                    placeholder, color = c.text.copy(alpha = if (frame) 0.6f else 0.68f),
                    style = bodyStyle
                )
            } else {
                // Aligned to the bottom, so short content sits at the bottom edge and grows
                // upward. fadeTop softens the top edge once the text overflows and scrolls.
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fadeTop(if (frame) 36.dp else 28.dp)
                        .verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(if (frame) 12.dp else 8.dp)
                ) {
                    // Adds blank room at the start of the scrolled content. When scrolled to the
                    // top, part of the faded band covers empty space rather than the first phrase.
                    Spacer(Modifier.height(if (frame) 30.dp else 22.dp))
                    // Only the last phrase is emphasised, and only when no live text follows it;
                    // every other phrase is 0.6. Blank entries are skipped but keep their index.
                    // If the last entry is blank, no phrase is emphasised.
                    history.forEachIndexed { i, p ->
                        if (p.isNotBlank()) Text(
                            p,
                            color = c.text.copy(
                                alpha = if (i == history.lastIndex && live.isBlank())
                                    if (frame) 1f else 0.92f else 0.6f
                            ),
                            style = bodyStyle
                        )
                    }
                    // The live partial is drawn at half alpha after the history, so it reads as
                    // provisional until it moves into history.
                    if (live.isNotBlank()) Text(live, color = c.text.copy(alpha = 0.5f), style = bodyStyle)
                }
            }
        }
    }
}

/**
 * Reads alpha.value during composition, so every animation frame recomposes this dot.
 */
@Composable
private fun TranscriptDot(alpha: State<Float>) {
    Box(Modifier.alpha(alpha.value)) {
        Dot(Brand.RedA, size = 8.dp)
    }
}

// ─── Language pair bar (top) ────────────────────────────────────────────────────────────────────

/**
 * The language-pair bar at the top: a source picker, a circular swap button, and a target picker.
 *
 * Picks and swaps are applied through [onChange].
 */
@Composable
private fun LangPairBar(
    source: String,
    target: String,
    enabled: Boolean,
    onChange: (String, String) -> Unit,
) {
    // swapTurn only ever grows. swapAngle goes 0°, 180°, 360°, and so on, so each swap animates a
    // further half turn in the same direction over 380 ms.
    val g = G.c
    // The swap icon turns 180° per step of this counter.
    val swapTurn = remember { mutableIntStateOf(0) }
    val swapAngle by animateFloatAsState(
        targetValue = swapTurn.intValue * 180f,
        animationSpec = tween(380),
        label = "swap",
    )
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Capsule glass.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier
                .glass(RoundedCornerShape(50), g.fill, g.edgeTop, g.edgeBottom)
                .padding(5.dp)
                .alpha(if (enabled) 1f else 0.6f),
        ) {
            // The lambda is rebuilt whenever source, target or onChange change, so it never acts
            // on a stale pair. swapTurn is a remembered holder and does not need to be a key.
            LangPicker(
                lang = source,
                enabled = enabled,
                clickLabel = tr.speechLanguage,
                onSelect = remember(target, onChange, source) {
                    { picked -> onSourcePicked(target, onChange, source, swapTurn, picked) }
                },
            )
            // Circular swap button between the two pickers.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .shadow(elevation = 8.dp, shape = CircleShape, ambientColor = Brand.Indigo, spotColor = Brand.Indigo)
                    .clip(CircleShape)
                    .background(Brand.accent)
                    .clickable(
                        enabled = enabled,
                        role = Role.Button,
                        onClickLabel = tr.swapLanguages,
                        onClick = remember(onChange, target, source) {
                            { onPairSwapped(onChange, target, source, swapTurn) }
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The rotation only animates the icon. The swap itself happens at once through
                // onChange.
                GIcon(
                    id = R.drawable.g_swap,
                    tint = Color.White,
                    size = 22.dp,
                    modifier = Modifier.rotate(swapAngle),
                    contentDescription = tr.swapLanguages,
                )
            }
            // Mirrors the source picker. Picking the current source here turns into a swap instead
            // of a duplicate pair.
            LangPicker(
                lang = target,
                enabled = enabled,
                clickLabel = tr.translationLanguage,
                onSelect = remember(onChange, source, target) {
                    { picked -> onTargetPicked(source, onChange, target, swapTurn, picked) }
                },
            )
        }
    }
}

// Swap counter of the language pair bar; every swap bumps it by one.
private fun pairCount(state: MutableIntState): Int = state.intValue

/**
 * Writes the counter that swapAngle reads. Any change re-targets the rotation animation.
 */
private fun setPairCount(state: MutableIntState, v: Int) { state.intValue = v }

// Source picked: choosing the current target swaps the pair instead.
fun onSourcePicked(target: String, onChange: (String, String) -> Unit, source: String, state: MutableIntState, picked: String) {
    // With source A and target B: picking B swaps to (B, A) and bumps the counter so the icon
    // turns; picking C gives (C, B). Picking A again reports (A, B) unchanged, which still goes
    // through onChange.
    if (picked == target) {
        setPairCount(state, pairCount(state) + 1)
        onChange(target, source)
    } else {
        onChange(picked, target)
    }
}

// Swap button: counts the swap and reports the flipped pair.
fun onPairSwapped(onChange: (String, String) -> Unit, first: String, second: String, state: MutableIntState) {
    // LangPairBar passes target then source, so onChange receives the flipped pair: with source A
    // and target B, it reports (B, A).
    setPairCount(state, pairCount(state) + 1)
    onChange(first, second)
}

// Target picked: choosing the current source swaps the pair instead.
fun onTargetPicked(source: String, onChange: (String, String) -> Unit, target: String, state: MutableIntState, picked: String) {
    // With source A and target B: picking A swaps to (B, A) with a turn; picking C gives (A, C).
    // Re-picking B reports the same pair.
    if (picked == source) {
        setPairCount(state, pairCount(state) + 1)
        onChange(target, source)
    } else {
        onChange(source, picked)
    }
}

/**
 * The open flag is kept as a holder so LangPickerItems can close the menu itself. The open
 * delegate reads and writes the same holder.
 */
@Composable
private fun LangPicker(lang: String, enabled: Boolean, clickLabel: String, onSelect: (String) -> Unit) {
    val g = G.c
    val openState = remember { mutableStateOf(false) }
    var open by openState

    // Rest = transparent; expanded = a faint glass wash (`g.pill`) so the open dropdown's anchor
    // reads "active".
    Box {
        // The row acts as the dropdown anchor. Its background is transparent at rest and the glass
        // wash while open. The chevron icon flips with the open flag.
        Row(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(if (open) g.pill else Color.Transparent)
                .clickable(
                    enabled = enabled,
                    onClickLabel = clickLabel,
                    role = Role.DropdownList,
                ) { open = true }
                .padding(start = 16.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text(Lang.code(lang), color = g.text, style = ts(18, 800))
            Text(Lang.name(lang), color = g.text.copy(alpha = .7f), style = ts(15, 500))
            GIcon(
                if (open) R.drawable.g_chev_up else R.drawable.g_chev_down,
                g.text.copy(alpha = .7f),
                16.dp,
            )
        }
        // Opaque theme-matched card: offset under the row, 26dp corners, fixed 222dp width.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.width(222.dp).padding(horizontal = 8.dp),
            offset = DpOffset(0.dp, 8.dp),
            shape = RoundedCornerShape(26.dp),
            containerColor = if (g.dark) Color(0xFF1C1A30) else Color(0xFFFCFCFF),
            tonalElevation = 0.dp,
            shadowElevation = 16.dp,
        ) {
            // Passes the same openState so an item click can close the menu it sits in.
            LangPickerItems(lang, g, onSelect, openState)
        }
    }
}

/**
 * The ColumnScope receiver matches DropdownMenu's content lambda, so this can only be used inside
 * a menu. One row is drawn per entry of Lang.ALL, and the entry equal to selected gets the accent
 * pill, accent text and check icon.
 */
@Composable
private fun ColumnScope.LangPickerItems(
    selected: String,
    g: Glass,
    onSelect: (String) -> Unit,
    openState: MutableState<Boolean>,
) {
    Lang.ALL.forEach { lang ->
        val isSel = lang == selected
        Row(
            Modifier
                .fillMaxWidth()
                .height(54.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (isSel) g.accentPill else Color.Transparent)
                .clickable {
                    // Close the menu before reporting the choice
                    openState.value = false
                    // This may trigger a swap in LangPairBar if the picked language is the one on
                    // the other side.
                    onSelect(lang)
                }
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(Lang.code(lang), style = ts(18, 800), color = if (isSel) g.accentText else g.text, modifier = Modifier.width(48.dp))
            Text(Lang.name(lang), style = ts(18, if (isSel) 600 else 500), color = if (isSel) g.accentText else g.text, modifier = Modifier.weight(1f))
            if (isSel) GIcon(R.drawable.g_check, if (g.dark) g.accentText else Color(0xFF4F3FE0), 20.dp)
        }
    }
}

/**
 * Draws one equal-width bar per sample. When active, heights are 4 dp + 26 dp × v, so v = 0.5
 * gives 17 dp. When inactive, every bar is a flat 4 dp in faint text colour, whatever its value.
 */
@Composable
private fun Waveform(seq: List<Float>, active: Boolean) {
    val g = G.c
    Row(
        modifier = Modifier.fillMaxWidth().height(30.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        seq.forEachIndexed { i, v ->
            val h = if (active) 4.dp + 26.dp * v else 4.dp
            // Active bars fade in from left (0.35) to right (1.0)
            val a = 0.35f + (i.toFloat() * 0.65f / (seq.size - 1))
            Box(
                Modifier
                    .weight(1f)
                    .height(h)
                    .clip(RoundedCornerShape(3.dp))
                    .then(if (active) Modifier.alpha(a).background(Brand.bar) else Modifier.background(g.text.copy(alpha = 0.22f)))
            )
        }
    }
}

// Draws the pulsing record rings, the round button and its icon or progress indicator.
@Composable
private fun RecordButton(phase: Phase, onClick: () -> Unit) {
    // busy covers FINISHING and SUMMARIZING. It shows a spinner, hides the rings and disables the
    // click, so the button does nothing until the session returns to IDLE.
    val recording = phase == Phase.RECORDING
    val busy = phase == Phase.FINISHING || phase == Phase.SUMMARIZING
    val rt = rememberInfiniteTransition("rec")
    // The two pulses share the 1800 ms cycle, and the second starts 900 ms later. A new ring
    // therefore leaves the button every 900 ms.
    val tPulse by rt.animateFloat(0f, 1f,
        infiniteRepeatable(tween(1800, easing = LinearOutSlowInEasing)), label = "h1")
    val tPulse2 by rt.animateFloat(0f, 1f,
        infiniteRepeatable(tween(1800, easing = LinearOutSlowInEasing),
            initialStartOffset = StartOffset(900)), label = "h2")
    // The idle breathing runs 1500 ms each way and reverses, unlike the pulses, which restart from
    // 0.
    val tBreathe by rt.animateFloat(0f, 1f,
        infiniteRepeatable(tween(1500, easing = FastOutSlowInEasing),
            RepeatMode.Reverse), label = "br")

    Box(Modifier.size(104.dp), contentAlignment = Alignment.Center) {
        if (recording) {
            // Each ring grows from 1× to 1.6× of 76 dp while its alpha falls from 0.55 to 0, so it
            // vanishes as it reaches full size.
            listOf(tPulse, tPulse2).forEach { t ->
                Box(
                    Modifier.size(76.dp).scale(1f + t * 0.6f).alpha(0.55f * (1f - t))
                        .clip(CircleShape).background(Color(0x73FF5A5F))
                )
            }
        } else if (!busy) {
            // When idle, the halo scales 1 → 1.12 while its alpha drops 0.35 → 0.18, so it fades
            // slightly as it grows.
            Box(
                Modifier.size(96.dp).scale(1f + tBreathe * 0.12f)
                    .alpha(0.35f - tBreathe * 0.17f)
                    .clip(CircleShape).background(Brand.accent)
            )
        }
        val shadowCol = if (recording) Color(0xFFEF4444) else Brand.Indigo
        Box(
            Modifier.size(78.dp)
                .shadow(16.dp, CircleShape, spotColor = shadowCol, ambientColor = shadowCol)
                .clip(CircleShape)
                .background(if (recording) Brand.record else Brand.accent)
                .clickable(
                    enabled = !busy,
                    role = Role.Button,
                    onClickLabel = if (recording) tr.stopRecording else tr.startRecording,
                    onClick = onClick
                ),
            contentAlignment = Alignment.Center
        ) {
            when {
                // busy is checked first. No phase is both busy and recording, so the spinner, stop
                // square and mic icon never overlap.
                busy -> CircularProgressIndicator(
                    Modifier.size(30.dp), color = Color.White, strokeWidth = 3.dp
                )

                recording -> Box(
                    Modifier.size(26.dp).clip(RoundedCornerShape(8.dp)).background(Color.White)
                )

                else -> GIcon(R.drawable.g_mic, Color.White, 34.dp, contentDescription = tr.startRecording)
            }
        }
    }
}

// Round voice toggle: gradient fill while on, glass fill while off.
@Composable
private fun HeadphonesButton(active: Boolean, onClick: () -> Unit) {
    // Role.Switch plus an action label that names the next state describe the button for
    // accessibility. When active, the shadow is applied before clip so it stays visible around the
    // gradient circle.
    val c = G.c
    Box(
        modifier = Modifier
            .size(52.dp)
            .then(
                if (active)
                    Modifier
                        .shadow(10.dp, CircleShape, spotColor = Brand.Indigo, ambientColor = Brand.Indigo)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(Brand.Indigo.copy(alpha = 0.85f), Brand.Violet.copy(alpha = 0.85f))
                            )
                        )
                else
                    Modifier.glass(shape = CircleShape, fill = c.fill, edgeTop = c.edgeTop, edgeBottom = c.edgeBottom)
            )
            .clickable(
                role = Role.Switch,
                onClickLabel = if (active) tr.voiceOffAction else tr.voiceOnAction,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        GIcon(
            R.drawable.g_headphones,
            tint = if (active) Color.White else c.text,
            size = 24.dp,
            contentDescription = tr.voiceLabel
        )
    }
}
