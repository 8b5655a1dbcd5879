/*
 * Robolectric UI tests that launch the real MainActivity on a 411 × 891 dp screen and click
 * through the splash, onboarding, language picking, history, meeting detail, Settings and About.
 * launch can mark the intro as seen, then starts a fresh ActivityScenario. tearDown closes it and
 * resets the recording phase and the in-progress summaries, which some tests set directly to drive
 * the UI. Assertions check both the screen and the persisted state behind it: Prefs, MeetingStore,
 * files under filesDir/meetings, the notification channel, the clipboard and started intents.
 */
package uz.gavharlabs.livetranslator

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's screens, clicked through from the real App and MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UiJobsTest {
    /**
     * An empty compose rule, because activities are launched by hand through ActivityScenario,
     * which lets a test close one and start another.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Typed as App, the same application whose onCreate set up the language, the channel and the
     * store before the test body runs.
     */
    private val app: App = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Passing false does not write the flag; it only skips setting it, so the splash shows while
     * the flag is still unset.
     */
    private fun launch(introSeen: Boolean = true) {
        if (introSeen) Prefs.introSeen = true
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }

    @After fun tearDown() {
        scenario?.close()
        LiveSession.phase.value = Phase.IDLE
        Summaries.inProgress.value = emptySet()
    }

    /**
     * Matches a node by the label of its click action, which is how the two language pickers are
     * told apart.
     */
    private fun clickLabel(l: String) =
        SemanticsMatcher("onClick label '$l'") { it.config.getOrNull(SemanticsActions.OnClick)?.label == l }
    private fun text(t: String, substring: Boolean = false) = rule.onNodeWithText(t, substring)
    private fun desc(d: String) = rule.onNodeWithContentDescription(d)
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private fun channelName() = nm.getNotificationChannel(App.CHANNEL_ID)?.name
    /**
     * Each meeting id maps to meetings/<id>.json under filesDir.
     */
    private fun meetingFile(id: Long) = File(app.filesDir, "meetings/$id.json")

    @Test fun launch_firstRunShowsSplash_laterRunsOpenLive() {
        // App.onCreate: UI language from the locale, the channel in it, store dir, network watch.
        assertEquals("en", I18n.lang)
        assertEquals(En.channelName, channelName())
        // No channel is registered under the id recording.
        assertNull(nm.getNotificationChannel("recording"))
        assertTrue(File(app.filesDir, "meetings").isDirectory)
        assertTrue(MeetingStore.meetings.value.isEmpty())
        // The ConnectivityManager shadow lists the registered callbacks, which shows that the
        // network watch started.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty())
        launch(introSeen = false)
        text(tr.start).assertIsDisplayed()
        desc(tr.history).assertDoesNotExist()
        // Relaunching after introSeen has been stored skips the splash and opens Live with its
        // history button.
        scenario!!.close()
        launch(introSeen = true)
        desc(tr.history).assertIsDisplayed()
        text(tr.readyToRecord).assertIsDisplayed()
        text(tr.start).assertDoesNotExist()
    }

    @Test fun onboarding_getStartedOpensLive_andIsRemembered() {
        launch(introSeen = false)
        listOf(tr.tagline, tr.f1Title, tr.f1Text, tr.f2Title, tr.f3Title, tr.appLanguage)
            .forEach { text(it).assertIsDisplayed() }
        // The label of every language in Lang.ALL is offered on the splash.
        Lang.ALL.forEach { text(Lang.label(it)).assertIsDisplayed() }
        text(tr.start).performClick()
        rule.waitForIdle()
        // Tapping start stores introSeen, so later launches go straight to Live.
        assertTrue(Prefs.introSeen)
        desc(tr.history).assertIsDisplayed()
        text(tr.f1Title).assertDoesNotExist()
    }

    @Test fun appLanguage_switchesAllTexts_storesIt_andRenamesChannel() {
        launch(introSeen = false)
        // Picking ru changes the texts at once, without restarting the activity.
        text(Lang.label("ru")).performClick()
        rule.waitForIdle()
        listOf(Ru.tagline, Ru.f1Title, Ru.start, Ru.appLanguage).forEach { text(it).assertIsDisplayed() }
        text(En.tagline).assertDoesNotExist()
        assertEquals("ru", Prefs.uiLang)
        assertEquals(Ru.channelName, channelName())
        // The same selector in Settings switches back.
        text(Ru.start).performClick()
        desc(Ru.settings).performClick()
        rule.waitForIdle()
        text(Lang.label("en")).performClick()
        rule.waitForIdle()
        text(En.settings).assertIsDisplayed()
        text(En.apiKeyTitle).assertIsDisplayed()
        assertEquals("en", Prefs.uiLang)
        assertEquals(En.channelName, channelName())
    }

    @Test fun languagePair_pickSwapAndPickOtherSide_storedAndLockedWhileRecording() {
        launch()
        // Both pickers show only a code such as EN, so each is found by its click label.
        val src = rule.onNode(clickLabel(tr.speechLanguage))
        val dst = rule.onNode(clickLabel(tr.translationLanguage))
        // The defaults are source EN and target RU.
        src.assert(hasText("EN")); dst.assert(hasText("RU"))
        fun pick(picker: SemanticsNodeInteraction, lang: String) {
            picker.performClick()
            // Only the entry inside the open popup menu is clicked.
            rule.onNode(hasText(Lang.name(lang)) and hasAnyAncestor(isPopup())).performClick()
            rule.waitForIdle()
        }
        pick(src, "hu")
        src.assert(hasText("HU"))
        assertEquals("hu" to "ru", Prefs.sourceLang to Prefs.targetLang)
        desc(tr.swapLanguages).performClick()
        rule.waitForIdle()
        src.assert(hasText("RU")); dst.assert(hasText("HU"))
        assertEquals("ru" to "hu", Prefs.sourceLang to Prefs.targetLang)
        pick(dst, "ru") // the source's language: the pair swaps
        src.assert(hasText("HU")); dst.assert(hasText("RU"))
        assertEquals("hu" to "ru", Prefs.sourceLang to Prefs.targetLang)

        // Setting the phase directly puts the screen into the recording state.
        LiveSession.phase.value = Phase.RECORDING
        rule.waitForIdle()
        src.assertIsNotEnabled(); dst.assertIsNotEnabled()
        // A click on the disabled swap button must leave the stored pair unchanged.
        desc(tr.swapLanguages).assertIsNotEnabled().performClick()
        rule.waitForIdle()
        assertEquals("hu" to "ru", Prefs.sourceLang to Prefs.targetLang)
        LiveSession.phase.value = Phase.IDLE
        rule.waitForIdle()
        src.assertIsEnabled()
    }

    @Test fun history_groupsByDay_opensDetail_andDeletesAfterAsking() {
        // Moving back whole calendar days keeps the current time of day, so daysAgo(0) falls under
        // Today and daysAgo(1) under Yesterday.
        fun daysAgo(n: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -n) }.timeInMillis
        val older = daysAgo(10)
        // Meeting 1 has a summary, meeting 2 only lines, and meeting 3 the pair uz to en, which
        // covers each kind of card preview.
        val ms = listOf(
            Meeting(1, daysAgo(0), 65_000, "Budget sync", "Key points\n• Budget approved",
                listOf(Line(0, "The budget is approved.")), listOf(Line(0, "Бюджет утверждён."))),
            Meeting(2, daysAgo(1), 30_000, "Design review",
                en = listOf(Line(0, "Colors look fine.")), ru = listOf(Line(0, "Цвета в порядке."))),
            Meeting(3, older, 10_000, "Kickoff", en = listOf(Line(0, "Salom.")),
                ru = listOf(Line(0, "Hello.")), target = "en", source = "uz"),
        )
        ms.forEach { MeetingStore.save(it); assertTrue(meetingFile(it.id).isFile) }
        // Marks meeting 3 as being summarised, so its card shows that state instead of a
        // transcript line.
        Summaries.inProgress.value = setOf(3L)
        launch()
        desc(tr.history).performClick()
        rule.waitForIdle()
        text(tr.meetingsCount(3)).assertIsDisplayed()
        // The day headers are today, yesterday and the older day formatted with patDay, each shown
        // in upper case; their top edges are collected for the order checks.
        val headers = listOf(tr.today, tr.yesterday, SimpleDateFormat(tr.patDay, tr.locale).format(Date(older)))
            .map { text(it.uppercase()).assertIsDisplayed().getUnclippedBoundsInRoot().top }
        val titles = ms.map { text(it.title, substring = true).getUnclippedBoundsInRoot().top }
        assertEquals(headers.sorted(), headers); assertEquals(titles.sorted(), titles)
        // The top edges must interleave as today's header, meeting 1, yesterday's header, meeting
        // 2, then the older header.
        assertTrue(headers[0] < titles[0] && titles[0] < headers[1] && titles[1] < headers[2])
        // Two of the three meetings use the default EN → RU pair.
        rule.onAllNodesWithText("EN → RU", substring = true).assertCountEquals(2)
        text("UZ → EN", substring = true).assertIsDisplayed()
        text("Budget approved").assertIsDisplayed()     // summary's first bullet
        text("Цвета в порядке.").assertIsDisplayed()    // else the first translated line
        text(tr.summarizing).assertIsDisplayed()        // summary being made
        // Meeting 3's translated line stays hidden while its summary is in progress.
        text("Hello.").assertDoesNotExist()

        text("Design review").performClick()
        rule.waitForIdle()
        text(tr.tabSummary).assertIsDisplayed()
        text(tr.sentencesShort(1)).assertIsDisplayed()
        desc(tr.back).performClick()
        rule.waitForIdle()

        // The second delete button belongs to Design review, the second card from the top.
        rule.onAllNodesWithContentDescription(tr.deleteMeeting)[1].performClick()
        rule.waitForIdle()
        text(tr.deleteMeetingQ).assertIsDisplayed()
        text(tr.deleteMeetingText("Design review")).assertIsDisplayed()
        text(tr.delete).performClick()
        rule.waitForIdle()
        text(tr.deleteMeetingQ).assertDoesNotExist()
        text("Design review").assertDoesNotExist()
        text(tr.meetingsCount(2)).assertIsDisplayed()
        // Deleting removes the file as well as the list entry, leaving 1 and 3 in order.
        assertFalse(meetingFile(2).exists())
        assertTrue(meetingFile(1).exists() && meetingFile(3).exists())
        assertEquals(listOf(1L, 3L), MeetingStore.meetings.value.map { it.id })
    }

    @Test fun meetingDetail_pillsTabsShareCopy_andSummarySections() {
        // The summary mixes a plain title line, a title ending in a colon and bullet lines, to
        // check how sections are rendered.
        val summary = "Overview\nThe team met to plan the launch.\n\nKey points:\n• Budget approved\n• Launch in May"
        val m = Meeting(7, System.currentTimeMillis(), 65_000, "Launch plan", summary,
            en = listOf(Line(0, "Hello everyone."), Line(4_000, "The budget is approved.")),
            ru = listOf(Line(0, "Всем привет."), Line(4_000, "Бюджет утверждён.")))
        MeetingStore.save(m)
        launch()
        desc(tr.history).performClick()
        rule.waitForIdle()
        text("Launch plan").performClick()
        rule.waitForIdle()
        // The header pills show the short date, 65_000 ms as 01:05, the language pair and the
        // sentence count.
        listOf(SimpleDateFormat(tr.patShort, tr.locale).format(Date(m.startedAt)), "01:05", "EN → RU",
            tr.sentencesShort(2)).forEach { text(it).assertIsDisplayed() }
        // Summary tab: titles on their own line, bullets without their marker.
        listOf("Overview", "The team met to plan the launch.", "Key points", "Budget approved", "Launch in May")
            .forEach { text(it).assertIsDisplayed() }
        // No node contains a • marker, and the colon after Key points is dropped as well.
        rule.onAllNodesWithText("•", substring = true).assertCountEquals(0)

        text(tr.copy).performClick()
        rule.waitForIdle()
        // Copy places the raw summary, markers included, on the clipboard.
        assertEquals(summary,
            app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

        desc(tr.share).performClick()
        rule.waitForIdle()
        // The shadow application records the chooser intent that the share button started.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text holds the summary and both transcripts, each labelled with its language
        // code and with its lines joined by spaces.
        listOf(summary, "${tr.shareTranslation} (RU)\nВсем привет. Бюджет утверждён.",
            "${tr.shareOriginal} (EN)\nHello everyone. The budget is approved.")
            .forEach { assertTrue(shared, it in shared) }

        text(tr.tabTranslation).performClick()
        rule.waitForIdle()
        text("Бюджет утверждён.").assertIsDisplayed()
        // Each tab replaces the content of the others instead of stacking it.
        text("Budget approved").assertDoesNotExist()
        text(tr.tabOriginal).performClick()
        rule.waitForIdle()
        text("The budget is approved.").assertIsDisplayed()
        text("Бюджет утверждён.").assertDoesNotExist()
    }

    @Test fun settings_keyMaskedAndStored_switches_summaryMode_models() {
        launch()
        desc(tr.settings).performClick()
        rule.waitForIdle()
        val key = rule.onAllNodes(hasSetTextAction())[0]
        // Typing saves the key to Prefs.apiKey without any save button.
        key.performTextInput("AIzaSecret1")
        rule.waitForIdle()
        assertEquals("AIzaSecret1", Prefs.apiKey)
        // The Password semantics key marks the field as masked; show removes it, and hide brings
        // it back.
        key.assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
        text(tr.show).performClick()
        rule.waitForIdle()
        key.assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Password)).assertTextEquals("AIzaSecret1")
        text(tr.hide).performClick()
        rule.waitForIdle()
        key.assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))

        // Both switches start off. Toggling speakTitle updates LiveSession.speakOn and the stored
        // pref together.
        desc(tr.speakTitle).performScrollTo().assertIsOff().performClick()
        rule.waitForIdle()
        desc(tr.speakTitle).assertIsOn()
        assertTrue(LiveSession.speakOn.value && Prefs.speakTranslation)
        desc(tr.echoTitle).performScrollTo().assertIsOff().performClick()
        rule.waitForIdle()
        desc(tr.echoTitle).assertIsOn()
        assertTrue(Prefs.echoRussian)

        // ask is selected by default, and picking never stores never.
        text(tr.modeAsk).assertIsSelected()
        text(tr.modeNever).performScrollTo().performClick()
        rule.waitForIdle()
        text(tr.modeNever).assertIsSelected()
        text(tr.modeAsk).assertIsNotSelected()
        assertEquals("never", Prefs.summaryMode)

        text(tr.defaultModel("gemini-3.5-live-translate-preview")).performScrollTo().assertIsDisplayed()
        text(tr.defaultSummaryModel(Prefs.DEFAULT_SUMMARY_MODEL)).assertExists()
        // The third text field is the summary model field, filled in with the default name.
        val summaryField = rule.onAllNodes(hasSetTextAction())[2]
        summaryField.assertTextEquals(Prefs.DEFAULT_SUMMARY_MODEL)
        summaryField.performScrollTo().performTextReplacement("gemini-pro-latest")
        rule.waitForIdle()
        // Replacing the text stores the new model name.
        assertEquals("gemini-pro-latest", Prefs.summaryModel)
    }

    @Test fun about_showsAppInfo_andBackReturnsToSettings() {
        launch()
        desc(tr.settings).performClick()
        rule.waitForIdle()
        text(tr.aboutApp).performScrollTo().performClick()
        rule.waitForIdle()
        (listOf(tr.versionPill("1.0"), tr.aboutDesc, tr.canDo, tr.languages, tr.poweredBy, tr.developer,
            tr.developedBy) + tr.features + Lang.ALL.map(Lang::label)).forEach { text(it).assertExists() }
        text(tr.apiKeyTitle).assertDoesNotExist()
        // System back from About returns to Settings instead of leaving the activity.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        text(tr.apiKeyTitle).assertIsDisplayed()
        text(tr.aboutDesc).assertDoesNotExist()
    }
}
