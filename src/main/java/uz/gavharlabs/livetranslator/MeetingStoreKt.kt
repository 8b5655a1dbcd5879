@file:JvmName("MeetingStoreKt")

package uz.gavharlabs.livetranslator

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatDate(ms: Long): String =
    SimpleDateFormat(tr.patFull, tr.locale).format(Date(ms))

/**
 * Examples: 3,725,000 ms gives "1:02:05", and 65,000 ms gives "01:05". Partial seconds are
 * truncated.
 */
fun formatDuration(ms: Long): String {
    val s = ms / 1000
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
    else String.format(Locale.US, "%02d:%02d", m, sec)
}
