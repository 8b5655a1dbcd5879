/*
 * Runs the live and summary checks one after the other on the IO dispatcher, then publishes both
 * labelled pass/fail results together.
 */
package uz.gavharlabs.livetranslator.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uz.gavharlabs.livetranslator.GeminiException
import uz.gavharlabs.livetranslator.tr

/** Runs the live-translation and summary checks behind the settings-screen test button. */
internal suspend fun runSettingsChecks(
    testing: MutableState<Boolean>,
    results: MutableState<List<Pair<String, Boolean>>>,
) {
    testing.value = true
    // Clearing the old results first keeps them from showing while the new checks run.
    results.value = emptyList()
    val liveCheck = withContext(Dispatchers.IO) { probeLive() }
    // A null probe result means success, and any string is the failure detail.
    val liveResult =
        if (liveCheck == null) tr.liveWorks to true else tr.liveFailed(liveCheck) to false
    val summaryResult = try {
        val (source, transcript) = withContext(Dispatchers.IO) { checkSummary() }
        tr.summaryVia(source, transcript) to true
    } catch (e: Exception) {
        // Daily-limit Gemini errors show their own message, and other errors are wrapped by
        // summaryFailed.
        if (e is GeminiException && e.daily) (e.message ?: "") to false
        else tr.summaryFailed(e.message ?: "") to false
    }
    results.value = listOf(liveResult, summaryResult)
    testing.value = false
}
