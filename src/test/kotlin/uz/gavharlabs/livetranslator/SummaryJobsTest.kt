/*
 * UI tests that run the summary flow and the Settings key check end to end through MainActivity,
 * against a local GeminiStub server. serve starts that server and stores whatever its start
 * returns in Prefs.geminiServer. The rule chain marks the intro as seen before the activity
 * launches. tearDown closes the server and resets Quota, the pending summary prompt and the
 * summary errors, so this process-wide state does not carry into other tests.
 */
package uz.gavharlabs.livetranslator

import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uz.gavharlabs.livetranslator.stubs.GeminiStub

/** The meeting summary and the settings' key check, through MainActivity and the Gemini stand-in. */
@RunWith(RobolectricTestRunner::class)
class SummaryJobsTest {
    /**
     * Not a rule by itself: it runs inside rules, after the outer rule has set introSeen.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /** Past the Splash (whose button has no room on Robolectric's 320×470 dp screen). */
    @get:Rule val rules: RuleChain = RuleChain
        .outerRule(object : ExternalResource() { override fun before() { Prefs.introSeen = true } }).around(rule)
    /**
     * Stays null until serve runs, so tearDown has nothing to close in a test that never starts a
     * server.
     */
    private var stub: GeminiStub? = null

    @After fun tearDown() {
        stub?.close()
        Quota.clear()
        LiveSession.askSummaryFor.value = null
        Summaries.errors.value = emptyMap()
    }

    private fun serve(models: Set<String>) {
        // The server accepts only KEY and only the models in the given set.
        stub = GeminiStub(setOf(KEY), models).also { Prefs.geminiServer = it.start() }
    }

    private fun texts(t: String): SemanticsNodeInteractionCollection = rule.onAllNodesWithText(t)
    /**
     * Polls the UI until some node shows t, and fails after sec seconds.
     */
    private fun waitForText(t: String, sec: Long = 20) =
        rule.waitUntil(sec * 1000) { texts(t).fetchSemanticsNodes().isNotEmpty() }

    /** The Live screen's header button named [button]. */
    private fun openFromLive(button: String) {
        rule.onNodeWithContentDescription(button).performClick()
        rule.waitForIdle()
    }

    @Test fun summaryFromDetailAndFromAfterRecordingPrompt() {
        // The default summary model isn't served: the chain goes on to the next one.
        serve(setOf("gemini-flash-lite-latest"))
        Prefs.apiKey = KEY
        val now = System.currentTimeMillis()
        val opening = "Let us plan the spring release of the app today."
        // A started an hour ago and B two hours ago, so A is the newer of the two.
        val a = Meeting(id = now - 3_600_000, startedAt = now - 3_600_000, durationMs = 60_000, title = "Call A",
            en = listOf(Line(1_000, opening), Line(30_000, "Who will write the notes?")),
            ru = listOf(Line(1_000, "Давайте спланируем весенний релиз."), Line(30_000, "Кто напишет заметки?")))
        val b = a.copy(id = now - 7_200_000, startedAt = now - 7_200_000, title = "Call B",
            en = listOf(Line(2_000, "Budget review for the second quarter starts now.")),
            ru = listOf(Line(2_000, "Начинаем обзор бюджета.")))
        MeetingStore.save(a)
        MeetingStore.save(b)

        openFromLive(tr.history)
        rule.onNodeWithText("Call A").performClick()
        rule.onNodeWithText(tr.createSummary).performClick()
        // regenerate appears only once a summary exists, so waiting for it waits for the request
        // to finish.
        waitForText(tr.regenerate)
        val saved = MeetingStore.get(a.id)!!
        // After summarising, the test expects the stored title to be the first six words of the
        // opening line.
        assertEquals("Let us plan the spring release", saved.title)
        rule.onNodeWithText(saved.title).assertExists() // the header
        rule.onNodeWithText(tr.sections[1]).assertExists()
        // Transcript lines carry an mm:ss prefix, so 1_000 ms shows as 00:01.
        rule.onNodeWithText("[00:01] $opening").assertExists()
        rule.onNodeWithText(opening).assertExists() // the first section's bullet, without "• "
        texts("• $opening").assertCountEquals(0)

        // After a recording with summaryMode "ask" the detail opens with the prompt.
        rule.onNodeWithContentDescription(tr.back).performClick()
        // Setting askSummaryFor to b.id is what makes opening B show the summary prompt.
        LiveSession.askSummaryFor.value = b.id
        rule.onNodeWithText("Call B").performClick()
        rule.onNodeWithText(tr.askTitle).assertExists()
        texts(tr.createSummary).assertCountEquals(1) // the sheet's; the floating one is hidden
        // Ticking askRemember before creating the summary stores the choice, so summaryMode
        // becomes always and askSummaryFor is cleared.
        rule.onNodeWithText(tr.askRemember).performClick()
        rule.onNodeWithText(tr.createSummary).performClick()
        waitForText(tr.regenerate)
        assertEquals("Budget review for the second quarter", MeetingStore.get(b.id)!!.title)
        assertEquals("always", Prefs.summaryMode)
        assertNull(LiveSession.askSummaryFor.value)
        rule.onNodeWithText(tr.askTitle).assertDoesNotExist()
    }

    @Test fun checkKeyAndModelsReportsLiveAndSummary() {
        // Both configured models are served, so the only failure in the first half comes from the
        // wrong key.
        serve(setOf(Prefs.translateModel, Prefs.summaryModel))
        openFromLive(tr.settings)
        // The first text field in Settings is the API key field.
        val key = rule.onAllNodes(hasSetTextAction())[0]
        val check = rule.onNodeWithText(tr.checkKey)

        key.performTextReplacement("wrong-key")
        check.performScrollTo().performClick()
        // The live row wraps the server's own error message in keyInvalid, while the summary row
        // shows the app's errKey text.
        val live = tr.liveFailed(tr.keyInvalid("API key not valid. Please pass a valid API key."))
        waitForText(live)
        rule.onNodeWithText(tr.summaryFailed(tr.errKey), substring = true).assertExists()
        // One ✕ mark appears for each of the two failed rows.
        texts("✕").assertCountEquals(2)

        key.performTextReplacement(KEY)
        texts(live).assertCountEquals(0) // an edited key drops the old results
        check.performScrollTo().performClick()
        waitForText(tr.liveWorks)
        // The summary row names the configured summary model as the one that answered.
        rule.onNodeWithText(tr.summaryVia(Prefs.summaryModel, null)).assertExists()
        texts("✕").assertCountEquals(0) // both rows green
    }

    private companion object { const val KEY = "stand-in-key" }
}
