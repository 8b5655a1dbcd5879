/*
 * Keeps meetings as one JSON file each in a private directory and mirrors them in a state flow
 * sorted newest first by start time. init must run before get, save or delete, because it sets the
 * directory and loads every parsable .json file, skipping ones that fail to parse. save and delete
 * change the file first and then the flow, and they share one lock on the object.
 */
package uz.gavharlabs.livetranslator

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Meetings are stored as one JSON file per meeting in the app's "meetings" directory,
 * newest first in [meetings].
 */
object MeetingStore {
    private lateinit var dir: File
    private val _meetings = MutableStateFlow<List<Meeting>>(emptyList())
    val meetings: StateFlow<List<Meeting>> = _meetings

    fun init(context: Context) {
        dir = File(context.filesDir, "meetings").apply { mkdirs() }
        _meetings.value = dir.listFiles { f -> f.name.endsWith(".json") }
            ?.mapNotNull { runCatching { Meeting.fromJson(JSONObject(it.readText())) }.getOrNull() }
            ?.sortedByDescending { it.startedAt } ?: emptyList()
    }

    fun get(id: Long): Meeting? = _meetings.value.firstOrNull { it.id == id }

    @Synchronized
    fun save(m: Meeting) {
        // Write to a temp file, then rename it into place.
        val tmp = File(dir, "${m.id}.json.tmp")
        tmp.writeText(m.toJson().toString())
        val final = File(dir, "${m.id}.json")
        // When renaming onto the existing file fails, the old file is deleted and the rename is
        // tried once more.
        if (!tmp.renameTo(final)) {
            final.delete()
            tmp.renameTo(final)
        }
        _meetings.update { l -> (l.filterNot { it.id == m.id } + m).sortedByDescending { it.startedAt } }
    }

    @Synchronized
    fun delete(id: Long) {
        File(dir, "$id.json").delete()
        _meetings.update { l -> l.filterNot { it.id == id } }
    }
}

fun formatDate(ms: Long): String =
    SimpleDateFormat(tr.patFull, tr.locale).format(Date(ms))

/**
 * For 3725000 ms, s is 3725, h is 1, m is 2 and sec is 5, giving 1:02:05; under an hour, only
 * minutes and seconds show, as 02:05.
 */
fun formatDuration(ms: Long): String {
    val s = ms / 1000
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
    else String.format(Locale.US, "%02d:%02d", m, sec)
}
