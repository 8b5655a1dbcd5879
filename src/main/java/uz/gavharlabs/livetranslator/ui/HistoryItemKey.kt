package uz.gavharlabs.livetranslator.ui

import uz.gavharlabs.livetranslator.Meeting

/**
 * Maps an item index to the key produced for the meeting at that index.
 */
internal class HistoryItemKey(
    private val key: (Meeting) -> Any,
    private val items: List<Meeting>,
) : (Int) -> Any {
    /**
     * The index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
