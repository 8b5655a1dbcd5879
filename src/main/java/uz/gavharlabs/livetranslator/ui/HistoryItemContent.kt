/*
 * Renders one row of a lazy list of meetings: the index picks a meeting, which is shown as a card
 * marked busy while its id is in the in-progress set.
 */
package uz.gavharlabs.livetranslator.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import uz.gavharlabs.livetranslator.Meeting

internal class HistoryItemContent(
    private val items: List<Meeting>,
    private val onOpen: (Long) -> Unit,
    private val inProgress: State<Set<Long>>,
    private val toDelete: MutableState<Meeting?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val meeting = items[index]
        // Reading the state's value during composition makes this row recompose whenever the
        // in-progress ids change.
        val isProcessing = meeting.id in inProgress.value
        // Delete only stores the meeting in toDelete and removes nothing here.
        MeetingCard(
            meeting = meeting,
            inProgress = isProcessing,
            onClick = remember(onOpen, meeting) { { onOpen(meeting.id) } },
            onDelete = remember(meeting) { { toDelete.value = meeting } },
        )
    }
}
