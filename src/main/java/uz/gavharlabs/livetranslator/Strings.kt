/*
 * Declares the contract that each user-interface language implements, grouped by screen: home,
 * onboarding, language and model pickers, errors, notification, sharing, history, summary,
 * settings, about and API-key quota. Fixed text is declared as a String property, while text that
 * must embed a runtime value (a count, an error message, a model name, a flag) is declared as a
 * function taking that value. The interface holds no state of its own; callers obtain one
 * implementation and read its members directly.
 */
package uz.gavharlabs.livetranslator

import java.util.Locale

/**
 * All user-facing text for one language.
 */
interface Strings {
    /**
     * Each implementation must supply the Locale its text is written for; as an abstract val it
     * has no default, so a new language does not compile without one.
     */
    val locale: Locale

    // ---------------------------------------------------------------- brand --
    val tagline: String
    val poweredBy: String
    val liveWorks: String
    /**
     * Members declared as functions take the value to embed, so each language decides where that
     * value sits in its own word order instead of callers concatenating fragments.
     */
    fun versionLine(v: String): String

    // ----------------------------------------------------------------- home --
    val tabOriginal: String
    val tabTranslation: String
    val tabSummary: String
    val start: String
    val startRecording: String
    val stopRecording: String

    val ready: String
    val readyToRecord: String
    fun waitingNetwork(m: String): String
    fun noConnection(m: String): String
    fun noLiveConnection(d: String): String
    val connecting: String
    val reconnecting: String
    val translating: String
    val finishingTranslation: String
    val finishingShort: String
    val summarizing: String
    val statusLive: String
    val geminiPreparing: String
    val usuallyMinute: String
    /**
     * The count arrives as an Int so the implementation can choose wording that fits the number,
     * including zero and one.
     */
    fun sentencesShort(n: Int): String
    fun finishError(m: String): String

    val captionOriginal: String
    val captionTranslation: String
    val noText: String
    val noSpeech: String
    val summarySection: String
    val translationSection: String
    val keyLabel: String
    val noSummary: String
    val noSummaryText: String
    val noSummaryReceived: String
    val noneWord: String
    val noServerResponse: String
    val unexpectedResponse: String
    val copy: String
    val show: String
    val hide: String

    /**
     * These error texts receive the underlying reason or message as a String and wrap it; the type
     * places no constraint on that string, which may be empty.
     */
    fun modelUnavailable(r: String): String
    fun micError(m: String): String
    fun liveFailed(m: String): String
    fun recordStartFailed(m: String): String
    fun summaryFailed(m: String): String
    fun voiceFailed(m: String): String

    // ----------------------------------------------------------- onboarding --
    fun withCode(r: String, c: Int): String

    val f1Title: String
    val f1Text: String
    val f2Title: String
    val f2Text: String
    val f3Title: String
    val f3Text: String
    val back: String
    val checking: String
    val apiKeyTitle: String
    val getKeyFree: String
    val checkKey: String
    val addKey: String
    val addKeySub: String

    // --------------------------------------------------- language & models --
    val speechLanguage: String
    val translationLanguage: String
    fun sourceHint(lang: String): String
    fun targetHint(lang: String): String
    val summaryLanguage: String
    val swapLanguages: String

    val modelsSection: String
    val modelLive: String
    val modelSummary: String
    fun defaultSummaryModel(m: String): String

    // --------------------------------------------------------------- errors --
    val noApiKey: String
    val micPermission: String
    val micOpenFailed: String
    val emptyResponse: String
    val recordingSaved: String
    val channelName: String
    val channelDesc: String

    // -------------------------------------------------------- notification --
    fun notifTitle(pair: String, connected: Boolean): String
    val notifConnecting: String
    val notifSpeak: String
    val notifSummarizing: String
    val notifFinishing: String
    val notifStop: String
    val notifVoiceTag: String
    val notifVoiceOn: String
    val notifVoiceOff: String

    // ------------------------------------------- share / speak / delete ----
    val shareMeeting: String
    val shareOriginal: String
    val shareTranslation: String
    val shareSummary: String
    val testSound: String
    val testSoundHint: String
    fun soundFailed(m: String): String

    val speakTitle: String
    val speakText: String
    fun soundCount(n: Int): String

    val echoTitle: String
    val echoText: String

    val voiceLabel: String
    val voiceOnLabel: String
    val voiceOnAction: String
    val voiceOffAction: String

    val deleteMeeting: String
    val deleteMeetingQ: String
    fun deleteMeetingText(title: String): String
    val cancel: String
    val delete: String

    fun meetingTitle(date: String): String
    val mediaVolumeZero: String

    // ----------------------------------------------------------- history ----
    val history: String
    val noMeetings: String
    val noMeetingsText: String
    fun meetingsCount(n: Int): String
    val today: String
    val yesterday: String
    val patDay: String
    val patShort: String
    val patFull: String

    // ------------------------------- ask before saving a meeting
    val askTitle: String
    val askText: String
    val askNo: String
    val askRemember: String
    val modeHint: String
    val modeAsk: String
    val modeAlways: String
    val modeNever: String

    // ----------------------------------------------------------- summary ----
    val share: String
    val summaryWorks: String
    fun emptySummary(m: String): String
    val canDo: String
    /**
     * skipped is nullable, so every implementation has to produce text for the null case as well
     * as for a given value.
     */
    fun summaryVia(model: String, skipped: String?): String
    val regenerate: String
    val createSummary: String
    /**
     * The wait is passed as a whole number of seconds.
     */
    fun noReplyIn(sec: Int): String
    fun noGemini(m: String): String
    fun quotaExceeded(r: String): String
    fun keyInvalid(r: String): String
    val errKeyAccess: String
    val errServer: String
    val errRequest: String
    fun errModelNotFound(m: String): String
    val errKey: String
    val errQuota: String

    // ------------------------------------------------------------ settings ---
    val settings: String
    val appLanguage: String

    // --------------------------------------------------------------- about ---
    val aboutApp: String
    val aboutSub: String
    val aboutDesc: String
    fun versionPill(v: String): String
    val developer: String
    val developedBy: String
    val howItWorks: String
    val how1: String
    val how2: String
    val languages: String
    /**
     * Both are lists rather than fixed properties, so their length is set by each implementation
     * and callers must not assume a particular count or that two languages match.
     */
    val features: List<String>
    val sections: List<String>

    // ---------------------------------- API keys (quota display) --
    val noDescription: String
    /**
     * Takes both the model name and an hour count, whereas allQuota below takes only the hours.
     */
    fun dailyQuota(model: String, hours: Int): String
    fun allQuota(hours: Int): String
    fun defaultModel(m: String): String
}
