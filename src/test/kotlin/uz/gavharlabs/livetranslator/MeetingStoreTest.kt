/*
 * Checks MeetingStore against the real files under filesDir/meetings on a Robolectric context.
 * Each test writes or saves meetings, then calls init again to prove that the in-memory list and
 * the directory agree. clean wipes the directory and re-inits before every test, so each one
 * starts from an empty store and files() has a directory to list.
 */
package uz.gavharlabs.livetranslator

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetingStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var dir: File

    @Before fun clean() {
        dir = File(ctx.filesDir, "meetings")
        dir.deleteRecursively()
        MeetingStore.init(ctx)
    }

    /**
     * Returns the store's current list order, which these assertions expect to be newest first by
     * startedAt.
     */
    private fun ids() = MeetingStore.meetings.value.map { it.id }
    private fun files() = dir.list()!!.sorted()

    /**
     * Only ids 1, 2 and 3 should load: 4 is malformed JSON, 5 has no id and 6 has a .tmp suffix.
     * Their startedAt values of 300, 200 and 100 give the order 2, 3, 1.
     */
    @Test fun initLoadsNewestFirstAndSkipsUnreadable() {
        listOf(1L to 100L, 2L to 300L, 3L to 200L).forEach { (id, at) ->
            File(dir, "$id.json").writeText(Meeting(id, at).toJson().toString())
        }
        File(dir, "4.json").writeText("{not json")
        File(dir, "5.json").writeText("""{"startedAt":999}""")           // no id
        File(dir, "6.json.tmp").writeText(Meeting(6, 999).toJson().toString())
        MeetingStore.init(ctx)
        assertEquals(listOf(2L, 3L, 1L), ids())
    }

    @Test fun saveReplacesByIdAndDeleteRemoves() {
        MeetingStore.save(Meeting(1, 100, title = "a"))
        MeetingStore.save(Meeting(2, 200))
        // Saving id 1 again replaces the entry instead of adding a second one. Its later startedAt
        // of 300 also moves it ahead of 2, which has 200.
        MeetingStore.save(Meeting(1, 300, title = "b"))
        assertEquals(listOf(1L, 2L), ids())
        assertEquals("b", MeetingStore.get(1)?.title)
        assertEquals(listOf("1.json", "2.json"), files())
        // Reloading from disk shows that save wrote the replacement to 1.json.
        MeetingStore.init(ctx)
        assertEquals(listOf(1L, 2L), ids())
        assertEquals("b", MeetingStore.get(1)?.title)

        MeetingStore.delete(1)
        assertEquals(listOf(2L), ids())
        assertEquals(listOf("2.json"), files())
        MeetingStore.init(ctx)
        assertEquals(listOf(2L), ids())
    }
}
