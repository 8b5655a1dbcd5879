/*
 * Supplies the English text for each user-facing message by implementing Strings as one stateless
 * object. Fixed labels are plain properties. Messages that carry a count, a title, a model id or
 * an error detail are functions that insert their argument into a template. A locale and three
 * date-time patterns are exposed alongside the text. Nothing here holds mutable state, so callers
 * can read any member in any order.
 */
package uz.gavharlabs.livetranslator

import java.util.Locale

/** English strings. */
object En : Strings {
    /**
     * Month names written by MMM or MMMM come from the locale a formatter is given, so these
     * patterns produce English month text only when formatted with this locale.
     */
    override val locale: Locale = Locale.ENGLISH
    /**
     * Abbreviated month, day without zero padding, four-digit year and 24-hour time. patShort
     * drops the year, and patDay drops the time and spells the month out in full.
     */
    override val patFull = "MMM d, yyyy, HH:mm"
    override val patShort = "MMM d, HH:mm"
    override val patDay = "MMMM d, yyyy"

    override val back: String = "Back"
    override val history: String = "History"
    override val settings: String = "Settings"
    override val cancel: String = "Cancel"
    override val delete: String = "Delete"
    override val appLanguage: String = "App language"

    override val tagline = "Live meeting translation — by voice and text"
    override val f1Title = "Real-time translation"
    override val f1Text = "Speak — the translation appears instantly"
    override val f2Title = "Voice in your headphones"
    override val f2Text = "Like a simultaneous interpreter"
    override val f3Title = "Meeting summary"
    override val f3Text = "Key points, decisions and tasks"
    override val start = "Get started"
    override val developedBy = "Developed by Acmelabs.example"
    override val statusLive = "Live · Gemini Live"

    // Home / record
    override val connecting = "Connecting…"
    override val finishingTranslation = "Finishing translation…"
    override val readyToRecord = "Ready to record"
    override val captionOriginal = "original"
    override val captionTranslation = "translation"
    override val recordingSaved = "Recording saved"
    override val ready = "Ready"
    override val translating = "Translating"
    override val finishingShort = "Finishing…"
    override val voiceOnLabel = "voice on"
    override val voiceLabel = "voice"
    override val addKey = "Add your Gemini API key"
    override val addKeySub = "Free, takes a minute"
    override val speechLanguage = "Speech language"
    override val translationLanguage = "Translation language"
    override val swapLanguages = "Swap languages"
    override val stopRecording = "Stop recording"
    override val startRecording = "Start recording"
    override val voiceOffAction = "Turn voice off"
    override val voiceOnAction = "Turn voice on"
    override val micPermission = "Microphone access is required"

    // History
    override val noMeetings = "No meetings yet"
    override val noMeetingsText = "Record your first meeting — translation and summary will appear here"
    override val today = "Today"
    override val yesterday = "Yesterday"
    override val summarizing = "Summarizing…"
    override val deleteMeetingQ = "Delete meeting?"
    override val deleteMeeting = "Delete meeting"

    // Detail
    override val tabSummary = "Summary"
    override val tabTranslation = "Translation"
    override val tabOriginal = "Original"
    override val createSummary = "Create summary"
    override val regenerate = "Regenerate"
    override val copy = "Copy"
    override val geminiPreparing = "Gemini is preparing the summary…"
    override val usuallyMinute = "Usually under a minute"
    override val noSummary = "No summary yet"
    override val noSummaryText = "Gemini will pull out the key points, decisions and tasks"
    override val noText = "This meeting has no text"
    override val share = "Share"

    // Share text
    override val shareMeeting = "Share meeting"
    override val shareSummary = "SUMMARY"
    override val shareTranslation = "TRANSLATION"
    override val shareOriginal = "ORIGINAL"

    // Settings
    override val apiKeyTitle = "Gemini API key"
    override val keyLabel = "Key"
    override val show = "Show"
    override val hide = "Hide"
    override val getKeyFree = "Get a free key → aistudio.google.com/apikey"
    override val checking = "Checking…"
    override val checkKey = "Check key and models"
    override val liveWorks = "Live translation works"
    override val summaryWorks = "Summary works"
    override val translationSection = "Translation"
    override val speakTitle = "Speak the translation"
    override val speakText =
        "Translation voice in your headphones, like a simultaneous interpreter. Can be turned on during recording too"
    override val testSound = "Test headphone sound"
    override val testSoundHint = "You should hear two beeps"
    override val echoTitle = "Speech in the target language — also in the bottom panel"
    override val echoText =
        "If both languages are spoken in the meeting, the bottom panel becomes a full record of it"
    override val modelsSection = "Gemini models"
    override val modelLive = "Live translation"
    override val modelSummary = "Summary"
    override val howItWorks = "How it works"
    override val how1 =
        "Microphone audio streams continuously to Gemini Live Translate, a simultaneous-interpretation model. Speech is not chopped into pieces: the model listens to the context and decides when to translate. Text is assembled into complete sentences; the unfinished part is shown lighter."
    override val how2 =
        "Languages: English, Russian, Hungarian, Uzbek. After you stop, Gemini can write a summary on request: essence, key points, decisions, tasks and open questions."

    // About
    override val aboutApp = "About"
    override val aboutSub = "Version, languages, developer"
    override val aboutDesc =
        "Live meeting translation — by voice and text. Just talk as usual: the app translates instantly and, if you want, prepares a summary after the meeting."
    override val canDo = "What it does"
    /**
     * A list rather than one string, so each feature can be shown as its own item; callers get the
     * entries in the order written here.
     */
    override val features = listOf(
        "Simultaneous translation of microphone speech",
        "Translation voice in your headphones",
        "Works in the background and with the screen off",
        "Summary: essence, decisions, tasks and open questions",
        "Meeting history with translation and original",
    )
    override val languages = "Languages"
    override val poweredBy = "Translation and voice — Gemini Live Translate, summary — Gemini."
    override val developer = "DEVELOPER"

    // Notifications
    override val channelName = "Live translation"
    override val channelDesc = "Translation while recording — in the shade and on the lock screen"
    override val notifSpeak = "Speak — the translation will appear here"
    override val notifConnecting = "Connecting to Gemini…"
    override val notifVoiceTag = "🎧 voice"
    override val notifStop = "Stop"
    override val notifVoiceOff = "Voice off"
    override val notifVoiceOn = "Voice on 🎧"
    override val notifFinishing = "Finishing translation…"
    override val notifSummarizing = "Summarizing the meeting…"

    // States and errors
    override val micOpenFailed = "Could not open the microphone"
    override val noSpeech = "No speech recognized — meeting not saved"
    override val mediaVolumeZero = "Media volume is at zero — turn it up to hear the translation"
    override val reconnecting = "Connection lost, reconnecting…"
    override val noDescription = "no details"
    override val noServerResponse = "No response from the server"
    override val noApiKey = "No Gemini API key set (open Settings)"
    override val errRequest = "Request error"
    override val errKey = "Invalid key"
    override val errKeyAccess = "Invalid key or no access"
    override val errQuota = "Gemini rate limit"
    override val errServer = "Gemini server error"
    override val emptyResponse = "Empty response from the model"
    override val unexpectedResponse = "The model returned an unexpected response"
    override val noSummaryReceived = "No summary received"

    // Ask-for-summary prompt (after stopping a recording)
    override val askTitle = "Create a meeting summary?"
    override val askText =
        "Gemini will pull out the key points, decisions and tasks. It usually takes under a minute."
    override val askNo = "Not now"
    override val askRemember = "Remember my choice"

    // Settings: when to summarize after stopping
    override val summarySection = "Summary after stopping"
    override val modeAsk = "Ask"
    override val modeAlways = "Always"
    override val modeNever = "Never"
    override val modeHint = "You can always create a summary later from the meeting screen."

    override val noneWord = "none"

    // Summary language and section titles
    override val summaryLanguage = "English"
    override val sections = listOf(
        "Summary", "Key points", "Decisions", "Action items", "Open questions",
    )

    /**
     * Only exactly 1 takes the singular: meetingsCount(1) gives "1 meeting", while 0 and 21 give
     * "0 meetings" and "21 meetings". sentencesShort uses the same rule.
     */
    override fun meetingsCount(n: Int) = if (n == 1) "1 meeting" else "$n meetings"
    /**
     * The title is wrapped in typographic quotes, not ASCII ones. For example,
     * deleteMeetingText("Meeting A") gives "“Meeting A” will be deleted permanently.";
     * errModelNotFound quotes the same way.
     */
    override fun deleteMeetingText(title: String) = "“$title” will be deleted permanently."
    override fun sentencesShort(n: Int) = if (n == 1) "1 sentence" else "$n sentences"
    /**
     * There is no plural form here, because the count follows a separator: soundCount(3) gives
     * "audio · 3".
     */
    override fun soundCount(n: Int) = "audio · $n"
    override fun meetingTitle(date: String) = "Meeting $date"
    /**
     * These wrappers only put a context label in front of a message produced elsewhere. For
     * example, liveFailed("No response from the server") gives "Live translation: No response from
     * the server".
     */
    override fun liveFailed(m: String) = "Live translation: $m"
    override fun summaryFailed(m: String) = "Summary: $m"
    override fun soundFailed(m: String) = "Sound did not start: $m"
    override fun defaultModel(m: String) = "Default: $m"
    /**
     * Uses the same prefix as defaultModel, then appends a fixed pointer to a higher-quality model
     * after a separator.
     */
    override fun defaultSummaryModel(m: String) = "Default: $m · best quality: gemini-pro-latest"
    /**
     * Long version text; versionPill is the short form that carries only the word Version and v.
     */
    override fun versionLine(v: String) = "Blabla · version $v"
    override fun versionPill(v: String) = "Version $v"
    /**
     * The connected flag only adds or drops the trailing note. For a pair text P, true gives
     * "Translating P" and false gives "Translating P · connecting…".
     */
    override fun notifTitle(pair: String, connected: Boolean) =
        if (connected) "Translating $pair" else "Translating $pair · connecting…"
    override fun recordStartFailed(m: String) = "Could not start recording: $m"
    override fun micError(m: String) = "Microphone error: $m"
    override fun finishError(m: String) = "Error while finishing: $m"
    override fun voiceFailed(m: String) = "Voice did not start: $m"
    override fun keyInvalid(r: String) = "Invalid key: $r"
    override fun modelUnavailable(r: String) = "Model unavailable: $r"
    override fun quotaExceeded(r: String) = "Gemini quota exhausted: $r"
    /**
     * Appends a numeric status after a reason: withCode("Invalid key", 401) gives "Invalid key
     * (code 401)".
     */
    override fun withCode(r: String, c: Int) = "$r (code $c)"
    override fun noLiveConnection(d: String) = "No connection to Gemini Live: $d"
    override fun noConnection(m: String) = "No connection: $m"
    override fun errModelNotFound(m: String) = "Model “$m” not found"

    // Unknown language codes fall back to Russian
    override fun sourceHint(lang: String): String {
        val name = when (lang) {
            "en" -> "English"
            "hu" -> "Hungarian"
            "uz" -> "Uzbek"
            else -> "Russian"
        }
        return "Tap record and speak $name — the translation appears below"
    }

    /**
     * Repeats the code-to-name mapping of sourceHint instead of sharing it. A language added to
     * one when block must also be added to the other, or the two hints will name different
     * languages for the same code.
     */
    override fun targetHint(lang: String): String {
        val name = when (lang) {
            "en" -> "English"
            "hu" -> "Hungarian"
            "uz" -> "Uzbek"
            else -> "Russian"
        }
        return "The $name translation will appear here"
    }

    /**
     * sec is inserted as given, followed by a fixed "s" unit with no plural handling.
     */
    override fun noReplyIn(sec: Int) = "Gemini did not respond within $sec s"
    override fun emptySummary(m: String) = "Model $m returned an empty summary"

    /**
     * A null skipped leaves only the working model: summaryVia("m1", null) gives "Summary works ·
     * m1". With skipped "m0", the text goes on with " (m0 ran out of its free daily quota)".
     */
    override fun summaryVia(model: String, skipped: String?): String {
        val skip = if (skipped == null) "" else " ($skipped ran out of its free daily quota)"
        return "Summary works · $model$skip"
    }

    /**
     * hours is shown exactly as passed, after "about", so any rounding of the reset time is left
     * to the caller.
     */
    override fun dailyQuota(model: String, hours: Int) =
        "$model has used up its free daily Gemini quota. It resets in about $hours h."

    /**
     * The two literals joined with + form one message, with hours inserted in the second sentence:
     * allQuota(5) says the quota resets in about 5 h.
     */
    override fun allQuota(hours: Int) =
        "The free daily Gemini quota for summaries is used up on all models. " +
            "It resets in about $hours h. To stop hitting the limit, enable billing in Google AI Studio — a summary costs about a cent."

    /**
     * The detail m is placed in parentheses at the very end, after the offline explanation, so the
     * main sentence reads the same whatever m holds.
     */
    override fun waitingNetwork(m: String) =
        "No internet — the summary will be made automatically when you're back online. ($m)"
    override fun noGemini(m: String) = "No connection to Gemini: $m"
}
