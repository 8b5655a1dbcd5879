/*
 * Shows the saved meetings from MeetingStore under day headings, with a confirmation step before
 * any meeting is deleted. HistoryScreen collects MeetingStore.meetings and Summaries.inProgress as
 * state, so the list redraws whenever either one changes. dayLabel turns each start time into a
 * heading, and MeetingCard draws one row per meeting. Tapping a card passes the meeting id to
 * onOpen. The bin only stores that meeting in pendingDelete, and MeetingStore.delete runs only
 * when the dialog's confirm button is pressed. A card whose id is in the in-progress set shows a
 * spinner pill in place of the text from previewOf.
 */
package uz.gavharlabs.livetranslator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import uz.gavharlabs.livetranslator.tr
import uz.gavharlabs.livetranslator.Lang
import uz.gavharlabs.livetranslator.Meeting
import uz.gavharlabs.livetranslator.MeetingStore
import uz.gavharlabs.livetranslator.formatDuration
import uz.gavharlabs.livetranslator.R
import uz.gavharlabs.livetranslator.Summaries

/**
 * Background blobs handed to GlassBackground, declared at file level so every recomposition reuses
 * the same list.
 */
private val HistoryBlobs = listOf(
    Blob(150f, -120f, 380f, Color(0xCCD88CFA)),
    Blob(-150f, 280f, 380f, blobIndigo),
    Blob(170f, 600f, 320f, blobCyan),
)

/** Saved-meetings list grouped by day. Tap to open, bin to delete. */
@Composable
fun HistoryScreen(onBack: () -> Unit, onOpen: (Long) -> Unit) {
    val c = G.c
    val meetings by MeetingStore.meetings.collectAsState()
    val jobs by Summaries.inProgress.collectAsState()
    // A non-null value is what shows the delete dialog. The bin sets it, and confirm, cancel or an
    // outside dismiss clear it.
    var pendingDelete by remember { mutableStateOf<Meeting?>(null) }

    // Group by day, preserving the order of `meetings`.
    val grouped = remember(meetings) {
        // groupBy keeps keys in order of first appearance and keeps meetings in their original
        // order inside each group. Meetings labelled today, yesterday, today give two groups, with
        // both "today" meetings under the first heading.
        meetings.groupBy { dayLabel(it.startedAt) }.toList()
    }

    Box(Modifier.fillMaxSize()) {
        GlassBackground(HistoryBlobs)
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp),
        ) {
            // The count subtitle is passed only when there is at least one meeting; an empty list
            // gets null.
            ScreenHeader(
                tr.history,
                onBack,
                if (meetings.isNotEmpty()) tr.meetingsCount(meetings.size) else null,
            )
            Spacer(Modifier.height(6.dp))

            if (meetings.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(
                        Modifier.padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        IconTile(R.drawable.g_history, 72.dp, 24.dp, iconSize = 34.dp)
                        Spacer(Modifier.height(18.dp))
                        Text(tr.noMeetings, color = c.text, style = ts(19, 700))
                        Spacer(Modifier.height(6.dp))
                        Text(
                            tr.noMeetingsText,
                            color = c.muted,
                            style = ts(16, 400, 23),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Leaves the Column content early, so the LazyColumn is never built for an empty
                // list. The dialog code after the outer Box still runs.
                return@Column
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize().fadeBottom(70.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 90.dp),
            ) {
                grouped.forEach { (day, group) ->
                    item(key = "h_$day") {
                        Text(
                            day.uppercase(),
                            color = c.text.copy(alpha = 0.66f),
                            style = ts(14, 700, line = 18, spacing = 0.8f),
                            modifier = Modifier.padding(start = 6.dp, top = 8.dp),
                        )
                    }
                    // Keying cards by id lets each row's state follow its meeting when rows shift
                    // after a deletion.
                    items(group, key = { it.id }) { m ->
                        MeetingCard(
                            meeting = m,
                            inProgress = m.id in jobs,
                            onClick = { onOpen(m.id) },
                            onDelete = { pendingDelete = m },
                        )
                    }
                }
            }
        }
    }

    // The dialog keeps the meeting it was opened for. Confirm deletes it by id and then clears
    // pendingDelete, which closes the dialog.
    pendingDelete?.let { m ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    MeetingStore.delete(m.id)
                    pendingDelete = null
                }) { danger(tr.delete) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text(tr.cancel, color = c.text, style = ts(16, 600))
                }
            },
            containerColor = if (c.dark) Color(0xFF1C1A30) else Color.White,
            shape = RoundedCornerShape(28.dp),
            title = { Text(tr.deleteMeetingQ, style = ts(19, 700)) },
            text = {
                Text(
                    tr.deleteMeetingText(m.displayTitle()),
                    style = ts(16, 400, 23),
                )
            },
        )
    }
}

/**
 * The card holds two separate click targets side by side: the weighted area on the left calls
 * onClick, and the 48dp circle on the right calls onDelete. Tapping the bin therefore never opens
 * the meeting.
 */
@Composable
internal fun MeetingCard(
    meeting: Meeting,
    inProgress: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = G.c
    Row(
        Modifier
            .fillMaxWidth()
            .glassCard(26.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            Modifier
                .weight(1f)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(start = 16.dp, top = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Language-pair tile (e.g. EN/RU).
            Box(
                Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(17.dp))
                    .background(Brush.linearGradient(listOf(Brand.Indigo.copy(0.85f), Brand.Violet.copy(0.75f)))),
                contentAlignment = Alignment.Center,
            ) {
                // Stacks the source code above the target code inside the 54dp tile.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(Lang.code(meeting.source), color = Color.White, style = ts(14, 800, line = 16))
                    Text(Lang.code(meeting.target), color = Color.White, style = ts(14, 800, line = 16))
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    meeting.displayTitle(),
                    color = c.text,
                    style = ts(19, 700, line = 24),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Start time, duration and language pair on one line. An 09:05 start gives text
                // shaped like "09:05 · <duration> · <source> → <target>".
                Text(
                    "${SimpleDateFormat("HH:mm", tr.locale).format(Date(meeting.startedAt))} · " +
                        "${formatDuration(meeting.durationMs)} · " +
                        "${Lang.code(meeting.source)} → ${Lang.code(meeting.target)}",
                    color = c.text.copy(alpha = 0.68f),
                    style = ts(15, 500),
                )
                // While a summary job for this meeting is running, the spinner pill replaces the
                // preview, so no text from an older summary is shown.
                if (inProgress) {
                    Row(
                        Modifier
                            .padding(top = 6.dp)
                            .clip(RoundedCornerShape(50))
                            .background(c.accentPill)
                            .padding(start = 10.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            strokeWidth = 2.dp,
                            color = c.accentText,
                            trackColor = c.accentText.copy(alpha = 0.25f),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(tr.summarizing, color = c.accentText, style = ts(14, 600))
                    }
                } else {
                    // When the preview is blank, no preview text is drawn and the card shows only
                    // the title and the meta line.
                    val preview = previewOf(meeting)
                    if (preview.isNotBlank()) {
                        Text(
                            preview,
                            color = c.text.copy(alpha = 0.88f),
                            style = ts(16, 400, 23),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
        }
        Box(
            Modifier
                .padding(start = 2.dp, end = 6.dp, top = 8.dp)
                .size(48.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClickLabel = tr.deleteMeeting, onClick = onDelete),
            contentAlignment = Alignment.Center,
        ) {
            GIcon(R.drawable.g_trash, c.text.copy(alpha = 0.62f), 21.dp, contentDescription = tr.deleteMeeting)
        }
    }
}

/**
 * Compares year and day-of-year using Calendar.getInstance(), so headings follow the device's
 * default time zone. Today and yesterday get their own labels; any other day is formatted with
 * tr.patDay.
 */
private fun dayLabel(ms: Long): String {
    // Both fields must match; day-of-year alone would treat the same date in different years as
    // equal.
    fun Calendar.same(o: Calendar) =
        get(Calendar.YEAR) == o.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == o.get(Calendar.DAY_OF_YEAR)
    val d = Calendar.getInstance().apply { timeInMillis = ms }
    val today = Calendar.getInstance()
    // Subtracting a day rolls the year back when needed. On 1 January this gives 31 December of
    // the previous year, and same() still matches meetings from that day.
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    return when {
        d.same(today) -> tr.today
        d.same(yesterday) -> tr.yesterday
        else -> SimpleDateFormat(tr.patDay, tr.locale).format(Date(ms))
    }
}

/** First bullet line of the summary, for the history card preview. */
private fun previewOf(m: Meeting): String {
    // Each line is trimmed before testing, so indented bullets count. A line must start with "•"
    // and be longer than 4 characters: "• ab" (length 4) is skipped, while "• abc" is used. "  •
    // Budget approved  " becomes "Budget approved".
    val fromSummary = m.summary.lines()
        .map { it.trim() }
        .firstOrNull { it.startsWith("•") && it.length > 4 }
        ?.removePrefix("•")
        ?.trim()
    if (fromSummary != null) return fromSummary
    // Fall back to the first transcript line (ru, then en).
    return (m.ru.firstOrNull() ?: m.en.firstOrNull())?.text.orEmpty()
}
