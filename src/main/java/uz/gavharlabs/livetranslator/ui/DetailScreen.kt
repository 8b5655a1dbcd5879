/*
 * Shows one saved meeting in full: a header with a share button, info pills, a three-way tab
 * switcher, floating summary actions and a sheet that asks whether to summarize. DetailScreen
 * collects the meeting list, summary progress, summary errors and the pending ask, then turns them
 * into the flags generating, error and asking that steer SummaryTab, the action row and
 * SummaryPrompt. Summary text goes through parseSummary into titled sections before SummarySection
 * draws them, and Transcript adds a time label roughly every 30 seconds. Both prompt callbacks
 * clear LiveSession.askSummaryFor, and they write Prefs.summaryMode only when the remember box is
 * ticked. Sharing builds a plain-text digest and opens the system chooser.
 */
package uz.gavharlabs.livetranslator.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max
import uz.gavharlabs.livetranslator.Lang
import uz.gavharlabs.livetranslator.Line
import uz.gavharlabs.livetranslator.LiveSession
import uz.gavharlabs.livetranslator.Meeting
import uz.gavharlabs.livetranslator.MeetingStore
import uz.gavharlabs.livetranslator.Prefs
import uz.gavharlabs.livetranslator.Summaries
import uz.gavharlabs.livetranslator.formatDate
import uz.gavharlabs.livetranslator.formatDuration
import uz.gavharlabs.livetranslator.tr
import uz.gavharlabs.livetranslator.R

@Composable
fun DetailScreen(meetingId: Long, onBack: () -> Unit) {
    val c = G.c
    val meetings by MeetingStore.meetings.collectAsState()
    // When no meeting has this id, for example after it was deleted, the screen renders nothing
    // and calls onBack once from an effect; navigating away directly during composition would run
    // on every recomposition.
    val meeting = meetings.firstOrNull { it.id == meetingId } ?: run {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // rememberSaveable keeps the chosen tab across configuration changes; 0 is the summary, 1
    // shows meeting.ru dimmed as the translation, and any other value shows meeting.en.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val inProgress by Summaries.inProgress.collectAsState()
    val errors by Summaries.errors.collectAsState()
    val askFor by LiveSession.askSummaryFor.collectAsState()
    val generating = meeting.id in inProgress
    val error = errors[meeting.id]
    // The prompt is offered only when the live session asked about this exact meeting, it has no
    // summary yet and none is being generated; while it shows, the floating action row is hidden.
    val asking = askFor == meeting.id && meeting.summary.isBlank() && !generating

    Box(Modifier.fillMaxSize()) {
        GlassBackground(DetailBlobs)
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(start = 16.dp, top = 12.dp, end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            ScreenHeader(meeting.displayTitle(), onBack,
                titleStyle = ts(23, 800, 28, -0.4f)) {
                RoundGlassButton(R.drawable.g_share, tr.share, { share(context, meeting) },
                    iconSize = 22.dp)
            }
            FlowPills(meeting)
            Tabs(tab) { tab = it }
            // weight(1f) gives the tab content all the height left under the header, pills and
            // tabs; the floating row is drawn over this area rather than beside it.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab) {
                    0 -> SummaryTab(meeting, generating, error)
                    1 -> Transcript(meeting.ru, true)
                    else -> Transcript(meeting.en, false)
                }
            }
        }
        // Floating summary buttons over the summary tab.
        if (tab == 0 && !asking) {
            Row(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp).fillMaxWidth()
                    .shadow(20.dp, RoundedCornerShape(30.dp),
                        ambientColor = Color(0x333C328C), spotColor = Color(0x333C328C))
                    .glassCard(30.dp, true).padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The label reads as create or regenerate depending on whether a summary exists,
                // and the button is disabled while this meeting is in progress or has no content
                // to summarize.
                GradientButton(
                    if (meeting.summary.isBlank()) tr.createSummary else tr.regenerate,
                    { Summaries.request(meeting.id) },
                    Modifier.weight(1f), 56.dp, 22.dp, R.drawable.g_sparkle,
                    enabled = !generating && !meeting.isEmpty,
                    textStyle = ts(17, 700),
                )
                // Copy appears only once a summary exists, and it copies the raw summary string,
                // not the sectioned form shown on screen.
                if (meeting.summary.isNotBlank()) {
                    GlassButton(tr.copy,
                        { clipboard.setText(AnnotatedString(meeting.summary)) },
                        Modifier.weight(1f), 56.dp, 22.dp, R.drawable.g_copy)
                }
            }
        }
        // The sheet is always composed and toggled by visible. Ticking remember stores "always" or
        // "never" in Prefs.summaryMode, and the ask is cleared in both branches so the prompt does
        // not come back for this meeting.
        SummaryPrompt(
            visible = asking,
            onRequest = { remember ->
                if (remember) Prefs.summaryMode = "always"
                LiveSession.askSummaryFor.value = null
                Summaries.request(meeting.id)
            },
            onNever = { remember ->
                if (remember) Prefs.summaryMode = "never"
                LiveSession.askSummaryFor.value = null
            },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowPills(meeting: Meeting) {
    val c = G.c
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A local composable used only for these chips; accent switches to the highlighted
        // colours, which only the language-pair chip uses.
        @Composable
        fun pill(text: String, accent: Boolean = false) {
            Box(Modifier.clip(RoundedCornerShape(50))
                .background(if (accent) c.accentPill else c.pill)
                .border(1.dp, if (accent) Brand.Indigo.copy(alpha = 0.2f) else c.edgeTop,
                    RoundedCornerShape(50))
                .padding(horizontal = 13.dp, vertical = 7.dp)) {
                Text(text, color = if (accent) c.accentText else c.text,
                    style = ts(15, if (accent) 700 else 600).copy(fontFeatureSettings = ""))
            }
        }
        // A new SimpleDateFormat is built on each recomposition with the pattern and locale from
        // tr, so the date follows the current UI language.
        pill(SimpleDateFormat(tr.patShort, tr.locale).format(Date(meeting.startedAt)))
        pill(formatDuration(meeting.durationMs))
        pill("${Lang.code(meeting.source)} → ${Lang.code(meeting.target)}", accent = true)
        // The count is the larger of the two line lists, so 12 source lines and 10 translated
        // lines show 12.
        pill(tr.sentencesShort(max(meeting.en.size, meeting.ru.size)))
    }
}

@Composable
private fun Tabs(selected: Int, onSelect: (Int) -> Unit) {
    val c = G.c
    val labels = listOf(tr.tabSummary, tr.tabTranslation, tr.tabOriginal)
    Row(
        Modifier.fillMaxWidth()
            .glass(RoundedCornerShape(50), c.fill, c.edgeTop, c.edgeBottom).padding(5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        labels.forEachIndexed { i, t ->
            val active = i == selected
            // Each tab animates its own highlight alpha between 0 and 1, so a switch fades the old
            // tab out while the new one fades in; the label only tells the animations apart.
            val fade by animateFloatAsState(if (active) 1f else 0f, label = "tab$i")
            Box(
                Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(50))
                    .clickable(role = Role.Tab) { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                // matchParentSize fills the tab cell without affecting its measured size, and it
                // is drawn before the Text so the label stays on top of the highlight.
                Box(Modifier.matchParentSize().alpha(fade).clip(RoundedCornerShape(50))
                    .background(Brand.accent))
                Text(t, color = if (active) Color.White else c.text.copy(alpha = 0.75f),
                    style = ts(17, 700))
            }
        }
    }
}

@Composable
private fun SummaryTab(meeting: Meeting, generating: Boolean, error: String?) {
    val c = G.c
    Column(Modifier.fillMaxSize().fadeBottom(60.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Generating is checked first, so a regeneration shows the spinner in place of the old
        // summary until it finishes.
        when {
            generating -> SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = c.accentText,
                        strokeWidth = 2.5.dp)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(tr.geminiPreparing, style = ts(17, 700), color = c.text)
                        Text(tr.usuallyMinute, style = ts(15, 400), color = c.muted)
                    }
                }
            }
            meeting.summary.isBlank() -> SectionCard {
                Column(Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    IconTile(R.drawable.g_sparkle, 64.dp, 22.dp, iconSize = 30.dp)
                    Spacer(Modifier.height(14.dp))
                    Text(tr.noSummary, style = ts(19, 700), color = c.text)
                    Spacer(Modifier.height(4.dp))
                    Text(tr.noSummaryText, style = ts(16, 400, 23),
                        color = c.muted, textAlign = TextAlign.Center)
                }
            }
            else -> SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    parseSummary(meeting.summary).forEachIndexed { i, sec ->
                        SummarySection(sec, first = i == 0)
                    }
                }
            }
        }
        // An error is shown under whatever card is visible, but only when no new attempt is
        // running.
        if (error != null && !generating) ErrorBanner(error)
        // Leaves room at the end of the scroll so the last section can scroll clear of the
        // floating button row.
        Spacer(Modifier.height(110.dp))
    }
}

/**
 * Splits free-form summary text into sections by line shape: bullet markers, short heading-like
 * lines and ordinary sentences. Example: "**Key points:**" becomes a new section titled "Key
 * points", "- Budget approved" becomes a bullet under it, and a long line ending in "." becomes a
 * paragraph.
 */
private fun parseSummary(summary: String): List<Sec> {
    val sections = mutableListOf<Sec>()
    var current: Sec? = null
    // Text that comes before any heading goes into an untitled section, which is created lazily by
    // the first line that needs it.
    fun cur(): Sec = current ?: Sec("").also { sections.add(it); current = it }
    for (raw in summary.lines()) {
        // Strips surrounding whitespace, a leading byte-order mark or zero-width space, and every
        // "**" bold marker before the line is classified.
        val line = raw.trim().trimStart('\uFEFF', '\u200B').trim().replace("**", "")
        when {
            line.isEmpty() -> continue
            // "-" and "*" count as bullets only when followed by a space, while "•" counts on its
            // own; trimStart then removes all leading marker characters and spaces, so "- • item"
            // becomes "item".
            line.startsWith("•") || line.startsWith("- ") || line.startsWith("* ") ->
                cur().bullets.add(line.trimStart('•', '-', '*', ' '))
            // Any non-bullet line of 42 characters or fewer that does not end in a period starts a
            // new section, and a trailing ASCII or full-width colon is dropped from the title.
            line.length <= 42 && !line.endsWith(".") ->
                Sec(line.trimEnd(':', '：')).also { sections.add(it); current = it }
            else -> cur().paragraphs.add(line)
        }
    }
    // Drops sections with a blank title and no content, such as a line that was just ":" and had
    // nothing after it.
    return sections.filter { it.title.isNotBlank() || it.paragraphs.isNotEmpty() || it.bullets.isNotEmpty() }
}

@Composable
private fun SummarySection(sec: Sec, first: Boolean) {
    val c = G.c
    Column(
        Modifier.fillMaxWidth()
            .glassCard(28.dp, tint = if (first) accentTint() else null)
            .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = if (first) 20.dp else 16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        if (sec.title.isNotBlank()) {
            Row(Modifier.padding(bottom = if (first) 10.dp else 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                if (first) GIcon(R.drawable.g_sparkle, c.accentText, 20.dp)
                else Box(Modifier.size(4.dp, 18.dp).clip(RoundedCornerShape(2.dp))
                    .background(Brand.section))
                Spacer(Modifier.width(10.dp))
                Text(sec.title, style = ts(19, 700), color = if (first) c.accentText else c.text)
            }
        }
        sec.paragraphs.forEach { Text(it, style = ts(18, 400, 27), color = c.text) }
        // A bullet that, after removing trailing periods or ellipses and lowercasing, matches one
        // of a fixed set of placeholder words or dashes is drawn with a faded dot and faded text.
        sec.bullets.forEach { b ->
            val trivial = b.trim().trimEnd('.', '…').lowercase() in
                setOf("—", "none", "nincs", "нет", "-")
            Row(Modifier.padding(vertical = 5.dp),
                verticalAlignment = Alignment.Top) {
                // The 9dp top padding lines the dot up with the first text line, since the row is
                // aligned to the top for wrapped bullets.
                Box(Modifier.padding(top = 9.dp).size(7.dp).clip(CircleShape)
                    .background(if (trivial) c.text.copy(alpha = 0.35f) else Brand.LogoA))
                Spacer(Modifier.width(12.dp))
                Text(b, style = ts(17, 400, 25),
                    color = if (trivial) c.text.copy(alpha = 0.68f) else c.text)
            }
        }
    }
}

@Composable
private fun Transcript(lines: List<Line>, dim: Boolean) {
    val c = G.c
    if (lines.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(tr.noText, style = ts(17, 500), color = c.muted)
        }
        return
    }
    // Marks each line that starts at least 30 s after the previously marked one.
    val marks = remember(lines) {
        // Starting from -100000 makes the first line always qualify. With tMs of 0, 12000, 31000,
        // 45000 and 62000, labels appear at 0, 31000 and 62000, because the gap is measured from
        // the last labelled line and not the previous one. Keying remember on lines recomputes the
        // flags when the list changes.
        var last = -100000L
        lines.map { ln -> (ln.tMs - last >= 30_000).also { if (it) last = ln.tMs } }
    }
    SelectionContainer {
        LazyColumn(
            Modifier.fillMaxSize().fadeBottom(60.dp),
            contentPadding = PaddingValues(start = 4.dp, top = 4.dp, end = 6.dp, bottom = 60.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // marks is built from the same list, so marks[i] always lines up with line i;
            // animateItem animates position changes as lines are added.
            itemsIndexed(lines) { i, ln ->
                Column(Modifier.padding(horizontal = 4.dp).animateItem()) {
                    if (marks[i]) {
                        // The label is the line's time offset formatted as a duration, not the
                        // time of day.
                        Text(formatDuration(ln.tMs), style = ts(14, 600), color = c.muted)
                        Spacer(Modifier.height(4.dp))
                    }
                    Text(ln.text, style = ts(19, line = 29),
                        color = if (dim) c.text.copy(alpha = 0.82f) else c.text)
                }
            }
        }
    }
}

/**
 * The digest has the title, a date, duration and language-pair line, the summary only if present,
 * then each transcript joined with spaces into a single paragraph, ending with a fixed signature
 * line.
 */
private fun share(context: Context, meeting: Meeting) {
    val text = buildString {
        append(meeting.displayTitle()).append('\n')
        append("${formatDate(meeting.startedAt)} · ${formatDuration(meeting.durationMs)} · " +
            "${Lang.code(meeting.source)} → ${Lang.code(meeting.target)}").append('\n')
        if (meeting.summary.isNotBlank()) {
            append('\n').append(tr.shareSummary).append('\n').append(meeting.summary).append('\n')
        }
        append('\n').append("${tr.shareTranslation} (${Lang.code(meeting.target)})").append('\n')
        append(meeting.ru.joinToString(" ") { it.text }).append("\n\n")
        append("${tr.shareOriginal} (${Lang.code(meeting.source)})").append('\n')
        append(meeting.en.joinToString(" ") { it.text }).append("\n\n— Blabla · studio.example")
    }
    // createChooser shows the app picker each time, and the subject carries the meeting title for
    // apps that use it.
    context.startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, meeting.displayTitle())
            .putExtra(Intent.EXTRA_TEXT, text),
        tr.shareMeeting))
}

/** "Create a summary?" bottom sheet. */
@Composable
private fun SummaryPrompt(
    visible: Boolean,
    onRequest: (remember: Boolean) -> Unit,
    onNever: (remember: Boolean) -> Unit,
) {
    val c = G.c
    // Plain remember keeps the checkbox value while the sheet is hidden and shown again, but it is
    // reset after a configuration change.
    val rememberChoice = remember { mutableStateOf(false) }
    // Back and a tap on the dimmed scrim both dismiss as "never" with remember forced to false, so
    // dismissing the sheet never stores a preference.
    BackHandler(visible) { onNever(false) }
    AnimatedVisibility(visible, enter = fadeIn(), exit = fadeOut()) {
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = if (c.dark) 0.5f else 0.28f))
                .clickable(interactionSource = remember { MutableInteractionSource() },
                    indication = null) { onNever(false) },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The empty clickable with no indication consumes taps on the card, so they do not
            // fall through to the scrim and dismiss the sheet.
            Column(
                Modifier.navigationBarsPadding().padding(start = 12.dp, end = 12.dp, bottom = 12.dp).fillMaxWidth()
                    .shadow(24.dp, RoundedCornerShape(32.dp),
                        ambientColor = Color(0x553C328C), spotColor = Color(0x553C328C))
                    .glassCard(32.dp, opaque = true)
                    .clickable(interactionSource = remember { MutableInteractionSource() },
                        indication = null, onClick = {})
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                IconTile(R.drawable.g_sparkle, 56.dp, 18.dp, iconSize = 28.dp)
                Text(tr.askTitle, style = ts(22, 800, 28, -0.3f), color = c.text)
                Text(tr.askText, style = ts(16, 400, 23), color = c.muted)
                GlassCheck(rememberChoice.value, tr.askRemember) { rememberChoice.value = it }
                // Both buttons pass the current checkbox value, so the remember choice applies to
                // whichever answer is picked.
                GradientButton(tr.createSummary, { onRequest(rememberChoice.value) },
                    Modifier.fillMaxWidth(), 56.dp, 20.dp, R.drawable.g_sparkle,
                    textStyle = ts(17, 700))
                GlassButton(tr.askNo, { onNever(rememberChoice.value) },
                    Modifier.fillMaxWidth(), 52.dp, 18.dp)
            }
        }
    }
}

/**
 * Three decorative blobs passed to GlassBackground behind the whole screen.
 */
private val DetailBlobs = listOf(
    Blob(-140f, -100f, 380f, blobIndigo),
    Blob(200f, 200f, 360f, Color(0xB3D88CFA)),
    Blob(-100f, 560f, 340f, Color(0x9E38DCF0)),
)
