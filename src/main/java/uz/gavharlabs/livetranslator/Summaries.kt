/*
 * Generates meeting summaries in the background and exposes their progress and errors as state
 * flows for observers. request marks a meeting as in progress, loads it from MeetingStore, calls
 * Gemini.summarize through withRetry, and saves the returned title and summary onto the latest
 * stored copy. Failures become per-meeting error strings. Those judged to be offline are queued in
 * waitingForNetwork, which the callback registered by init drains when a default network appears.
 * autoRequest adds a once-per-process guard on top of request.
 */
package uz.gavharlabs.livetranslator

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object Summaries {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * IDs currently being summarized. request checks it to skip duplicates, and its finally block
     * removes the id on every exit path.
     */
    val inProgress = MutableStateFlow<Set<Long>>(emptySet())
    /**
     * Per-meeting human-readable status, shown as-is (e.g. a quota or server error).
     */
    val errors = MutableStateFlow<Map<Long, String>>(emptyMap())
    /**
     * IDs already auto-requested in this process. It is never cleared, so autoRequest fires at
     * most once per id.
     */
    private val autoTried = LinkedHashSet<Long>()
    private val waitingForNetwork = LinkedHashSet<Long>()

    /** Retries any meeting that failed for want of internet once a network becomes available. */
    fun init(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    val pending: List<Long>
                    synchronized(waitingForNetwork) {
                        pending = waitingForNetwork.toList()
                        // Clearing inside the lock hands each queued id to exactly one retry
                        // batch. An id that fails offline again queues itself anew.
                        waitingForNetwork.clear()
                    }
                    // Short pause before retrying the pending meetings
                    scope.launch { delay(1500); pending.forEach { request(it) } }
                }
            })
        }
    }

    fun request(id: Long) {
        // The check and the add share the object's lock, so two concurrent calls for one id cannot
        // both launch.
        synchronized(this) {
            if (id in inProgress.value) return
            inProgress.update { it + id }
        }
        errors.update { it - id }
        scope.launch {
            try {
                val meeting = MeetingStore.get(id) ?: return@launch
                if (meeting.isEmpty) return@launch
                val (title, summary) = withRetry { Gemini.summarize(meeting) }
                // Re-reads the meeting so that changes saved while Gemini was running are kept. It
                // falls back to the earlier copy if the meeting is no longer found.
                val fresh = MeetingStore.get(id) ?: meeting
                MeetingStore.save(
                    fresh.copy(
                        title = title.ifBlank { fresh.title },
                        summary = summary
                    )
                )
            } catch (e: Throwable) {
                // Offline covers raw IOExceptions, code -2 (which withRetry throws once its
                // IOException retries run out), and host-resolution messages.
                val offline = e is IOException ||
                    (e is GeminiException && e.code == -2) ||
                    e.message.orEmpty().contains("resolve host", ignoreCase = true)
                if (offline) {
                    synchronized(waitingForNetwork) { waitingForNetwork.add(id) }
                    errors.update { it + (id to tr.waitingNetwork(e.message ?: e::class.java.simpleName)) }
                } else {
                    errors.update { it + (id to (e.message ?: e::class.java.simpleName)) }
                }
            } finally {
                inProgress.update { it - id }
            }
        }
    }

    /** Kicks off a summary generation once per process for a non-empty meeting without a summary. */
    fun autoRequest(m: Meeting) {
        if (m.summary.isNotBlank() || m.isEmpty) return
        synchronized(autoTried) { if (!autoTried.add(m.id)) return }
        request(m.id)
    }

    /**
     * Retries transient failures with backoff.
     */
    private suspend fun <T> withRetry(block: () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: GeminiException) {
                // Daily 429 errors are never retried. Other 429s, 5xx responses and -2 get at most
                // two retries, counted on the same attempt counter that IOExceptions use.
                val retriable = (e.code == 429 && !e.daily) || e.code >= 500 || e.code == -2
                if (retriable && attempt < 2) {
                    // Waits retryAfterSec or else 5 s, clamped to the 2–30 s range. For example,
                    // retryAfterSec 60 gives a 30 000 ms wait.
                    delay(((e.retryAfterSec ?: 5) * 1000L).coerceIn(2_000L, 30_000L))
                    attempt++
                } else {
                    throw e
                }
            } catch (e: IOException) {
                // After three retries the IOException is rethrown as GeminiException code -2,
                // which request treats as offline.
                if (attempt < 3) {
                    delay(3_000L shl attempt) // 3s, 6s, 12s
                    attempt++
                } else {
                    throw GeminiException(-2, tr.noGemini(e.message ?: ""))
                }
            }
        }
    }
}
