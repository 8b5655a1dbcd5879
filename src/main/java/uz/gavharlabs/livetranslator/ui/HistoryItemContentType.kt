/*
 * Returns the content type that the supplied function gives for the meeting at a given list index.
 */
package uz.gavharlabs.livetranslator.ui

import uz.gavharlabs.livetranslator.Meeting

internal class HistoryItemContentType(
    private val contentType: (Meeting) -> Any?,
    private val items: List<Meeting>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
