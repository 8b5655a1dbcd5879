/*
 * Supplies the Hungarian wording for every entry of the Strings contract, so code that shows text
 * can stay language-neutral and read it through whichever Strings object it is given. Fixed texts
 * are plain vals. Texts with variable parts are functions that splice their arguments into a
 * Hungarian sentence, so callers pass in values that are already formatted, such as dates, counts,
 * model names or error messages. The object holds only immutable values and keeps no state between
 * calls, so its members can be read in any order.
 */
package uz.gavharlabs.livetranslator

import java.util.Locale

/** Magyar szövegek. */
object Hu : Strings {
    /**
     * A language-only locale with no country part; the patterns below use month letters, and their
     * month names come from this locale rather than being spelled out here.
     */
    override val locale = Locale("hu")
    /**
     * Date-pattern letters follow the usual Java convention: yyyy is the year, MMM the abbreviated
     * month, d the day and HH the hour on a 24-hour clock. The dots are literal because a dot is
     * not a pattern letter, which gives the Hungarian year-month-day order.
     */
    override val patFull = "yyyy. MMM d. HH:mm"
    /**
     * The same layout as patFull without the year.
     */
    override val patShort = "MMM d. HH:mm"
    /**
     * MMMM gives the full month name instead of the abbreviation, and there is no time part.
     */
    override val patDay = "yyyy. MMMM d."

    override val back = "Vissza"
    override val history = "Előzmények"
    override val settings = "Beállítások"
    override val cancel = "Mégse"
    override val delete = "Törlés"
    override val appLanguage = "Az alkalmazás nyelve"

    override val tagline = "Élő tolmácsolás megbeszélésekhez — hangban és szövegben"
    override val f1Title = "Valós idejű fordítás"
    override val f1Text = "Beszéljen — a fordítás azonnal megjelenik"
    override val f2Title = "Hang a fülhallgatóban"
    override val f2Text = "Mint egy szinkrontolmács"
    override val f3Title = "Megbeszélés-összefoglaló"
    override val f3Text = "Lényeg, döntések és feladatok"
    override val start = "Kezdés"

    override val developedBy = "Fejlesztő: devstudio.example"

    override val statusLive = "Élőben · Gemini Live"
    override val connecting = "Kapcsolódás…"
    override val finishingTranslation = "Fordítás befejezése…"
    override val readyToRecord = "Felvételre kész"
    override val captionOriginal = "eredeti"
    override val captionTranslation = "fordítás"
    override val recordingSaved = "Felvétel mentve"
    override val ready = "Kész"
    override val translating = "Fordítás folyamatban"
    override val finishingShort = "Befejezés…"
    /**
     * The count goes after the word, so n = 3 yields "hang · 3".
     */
    override fun soundCount(n: Int) = "hang · $n"
    override val voiceOnLabel = "felolvasás be"
    override val voiceLabel = "felolvasás"
    override val addKey = "Adja meg a Gemini API-kulcsot"
    override val addKeySub = "Ingyenes, egy perc az egész"

    override val speechLanguage = "Beszéd nyelve"
    override val translationLanguage = "Fordítás nyelve"
    /**
     * Language codes are matched exactly and case-sensitively. Any other code, including "EN" or
     * an empty string, falls to the else branch, which repeats the Russian wording, so the
     * function always returns a sentence.
     */
    override fun sourceHint(lang: String) = when (lang) {
        "en" -> "Nyomja meg a felvétel gombot, és beszéljen angolul — a fordítás alul jelenik meg"
        "ru" -> "Nyomja meg a felvétel gombot, és beszéljen oroszul — a fordítás alul jelenik meg"
        "uz" -> "Nyomja meg a felvétel gombot, és beszéljen üzbégül — a fordítás alul jelenik meg"
        "hu" -> "Nyomja meg a felvétel gombot, és beszéljen magyarul — a fordítás alul jelenik meg"
        else -> "Nyomja meg a felvétel gombot, és beszéljen oroszul — a fordítás alul jelenik meg"
    }
    /**
     * The hu branch uses the article "a" because "magyar" starts with a consonant, while the
     * others use "az" before a vowel. As in sourceHint, unmatched codes get the Russian text.
     */
    override fun targetHint(lang: String) = when (lang) {
        "en" -> "Itt jelenik meg az angol fordítás"
        "ru" -> "Itt jelenik meg az orosz fordítás"
        "uz" -> "Itt jelenik meg az üzbég fordítás"
        "hu" -> "Itt jelenik meg a magyar fordítás"
        else -> "Itt jelenik meg az orosz fordítás"
    }
    override val swapLanguages = "Nyelvek felcserélése"
    override val stopRecording = "Felvétel leállítása"
    override val startRecording = "Felvétel indítása"
    override val voiceOffAction = "Felolvasás kikapcsolása"
    override val voiceOnAction = "Felolvasás bekapcsolása"
    override val micPermission = "Mikrofon-hozzáférés szükséges"

    /**
     * Hungarian nouns stay singular after a numeral, so one form covers every n, including 0 and
     * 1. For example, 5 gives "5 megbeszélés".
     */
    override fun meetingsCount(n: Int) = "$n megbeszélés"
    override val noMeetings = "Még nincs megbeszélés"
    override val noMeetingsText = "Rögzítse az első megbeszélést — itt jelenik meg a fordítás és az összefoglaló"
    override val today = "Ma"
    override val yesterday = "Tegnap"
    override val summarizing = "Összefoglaló készül…"
    override val deleteMeetingQ = "Törli a megbeszélést?"
    /**
     * The title is inserted unchanged between Hungarian opening and closing quotation marks, and
     * nothing in it is escaped or shortened.
     */
    override fun deleteMeetingText(title: String) = "„$title” véglegesen törlődik."
    override val deleteMeeting = "Megbeszélés törlése"

    override val tabSummary = "Összegzés"
    override val tabTranslation = "Fordítás"
    override val tabOriginal = "Eredeti"
    override val createSummary = "Összefoglaló készítése"
    override val regenerate = "Újragenerálás"
    override val copy = "Másolás"
    override val geminiPreparing = "A Gemini készíti az összefoglalót…"
    override val usuallyMinute = "Általában egy percen belül"
    override val noSummary = "Még nincs összefoglaló"
    override val noSummaryText = "A Gemini kiemeli a lényeget, a döntéseket és a feladatokat"
    override val noText = "Ebben a megbeszélésben nincs szöveg"
    /**
     * Uses the same singular-after-numeral rule as meetingsCount, so 12 gives "12 mondat".
     */
    override fun sentencesShort(n: Int) = "$n mondat"

    override val share = "Megosztás"
    override val shareMeeting = "Megbeszélés megosztása"
    /**
     * date is inserted as given, so the caller decides its format.
     */
    override fun meetingTitle(date: String) = "Megbeszélés, $date"
    /**
     * The three share headings are uppercase, which sets them apart from the body text they label.
     */
    override val shareSummary = "ÖSSZEFOGLALÓ"
    override val shareTranslation = "FORDÍTÁS"
    override val shareOriginal = "EREDETI"

    override val apiKeyTitle = "Gemini API-kulcs"
    override val keyLabel = "Kulcs"
    override val show = "Mutat"
    override val hide = "Elrejt"
    override val getKeyFree = "Ingyenes kulcs → aistudio.google.com/apikey"
    override val checking = "Ellenőrzés…"
    override val checkKey = "Kulcs és modellek ellenőrzése"
    override val liveWorks = "Az élő fordítás működik"
    override val summaryWorks = "Az összefoglaló működik"
    /**
     * liveFailed and summaryFailed only prefix the caller's message with the name of the check
     * that failed.
     */
    override fun liveFailed(m: String) = "Élő fordítás: $m"
    override fun summaryFailed(m: String) = "Összefoglaló: $m"

    override val translationSection = "Fordítás"
    override val speakTitle = "Fordítás felolvasása"
    override val speakText = "A fordítás hangja a fülhallgatóban, mint egy szinkrontolmácsnál. Felvétel közben is bekapcsolható"
    override val testSound = "Hang tesztelése a fülhallgatóban"
    override val testSoundHint = "Két hangjelzésnek kell szólnia"
    override fun soundFailed(m: String) = "A hang nem indult el: $m"
    override val echoTitle = "A fordítás nyelvén elhangzó beszéd is az alsó panelre"
    override val echoText = "Ha a megbeszélésen mindkét nyelven beszélnek, az alsó panel a teljes megbeszélés leirata lesz"

    override val modelsSection = "Gemini modellek"
    override val modelLive = "Élő fordítás"
    override val modelSummary = "Összefoglaló"
    override fun defaultModel(m: String) = "Alapértelmezett: $m"
    /**
     * The recommendation after m is fixed text and does not depend on the value of m.
     */
    override fun defaultSummaryModel(m: String) = "Alapértelmezett: $m · legjobb minőség: gemini-pro-latest"

    override val howItWorks = "Hogyan működik"
    override val how1 =
        "A mikrofon hangja folyamatosan a Gemini Live Translate szinkronfordító modellhez kerül. A beszédet nem vágjuk darabokra: a modell maga figyeli a szövegkörnyezetet, és eldönti, mikor fordítson. A szöveg kerek mondatokká áll össze, a befejezetlen rész halványabban látszik."
    override val how2 =
        "Nyelvek: angol, orosz, magyar, üzbég. A leállítás után kérésre a Gemini összefoglalót készít: lényeg, fő pontok, döntések, feladatok és nyitott kérdések."

    override val aboutApp = "Az alkalmazásról"
    override val aboutSub = "Verzió, nyelvek, fejlesztő"
    override val aboutDesc =
        "Élő tolmácsolás megbeszélésekhez — hangban és szövegben. Beszéljen nyugodtan, az alkalmazás azonnal fordít, és kérésre a megbeszélés után összefoglalót készít."
    /**
     * In Hungarian the version number comes before the word "verzió", so v is placed first.
     */
    override fun versionPill(v: String) = "$v verzió"
    override fun versionLine(v: String) = "Blabla · $v verzió"
    override val canDo = "Mit tud"
    /**
     * Five feature lines in a List, so their order is fixed by this declaration.
     */
    override val features = listOf(
        "Szinkronfordítás a mikrofonról",
        "A fordítás felolvasása a fülhallgatóban",
        "Háttérben és kikapcsolt képernyővel is működik",
        "Összefoglaló: lényeg, döntések, feladatok és nyitott kérdések",
        "Megbeszélések előzményei fordítással és eredetivel"
    )
    override val languages = "Nyelvek"
    override val poweredBy = "Fordítás és felolvasás — Gemini Live Translate, összefoglaló — Gemini."
    override val developer = "FEJLESZTŐ"

    override val channelName = "Élő fordítás"
    override val channelDesc = "Fordítás felvétel közben — az értesítési sávban és a zárolási képernyőn"
    /**
     * pair is used as supplied. When connected is false, the same title gets a trailing
     * "connecting" suffix instead of switching to a different text.
     */
    override fun notifTitle(pair: String, connected: Boolean) =
        if (connected) "Fordítás $pair" else "Fordítás $pair · kapcsolódás…"
    override val notifSpeak = "Beszéljen — itt jelenik meg a fordítás"
    override val notifConnecting = "Kapcsolódás a Geminihez…"
    override val notifVoiceTag = "🎧 felolvasás"
    override val notifStop = "Leállítás"
    override val notifVoiceOff = "Felolvasás ki"
    override val notifVoiceOn = "Felolvasás be 🎧"
    override val notifFinishing = "Fordítás befejezése…"
    override val notifSummarizing = "Összefoglaló készül…"

    override fun recordStartFailed(m: String) = "Nem sikerült elindítani a felvételt: $m"
    override val micOpenFailed = "Nem sikerült megnyitni a mikrofont"
    override fun micError(m: String) = "Mikrofonhiba: $m"
    override val noSpeech = "Nem ismerhető fel beszéd — a megbeszélés nem lett mentve"
    override fun finishError(m: String) = "Hiba a befejezéskor: $m"
    override val mediaVolumeZero = "A médiahangerő nullán áll — hangosítsa fel, hogy hallja a fordítást"
    override fun voiceFailed(m: String) = "A felolvasás nem indult el: $m"
    override val reconnecting = "Megszakadt a kapcsolat, újrakapcsolódás…"
    override val noDescription = "nincs részlet"
    override fun keyInvalid(r: String) = "Érvénytelen kulcs: $r"
    override fun modelUnavailable(r: String) = "A modell nem érhető el: $r"
    override fun quotaExceeded(r: String) = "Elfogyott a Gemini-keret: $r"
    /**
     * Appends the numeric code in parentheses. For example, r = "Hibás kérés" and c = 400 give
     * "Hibás kérés (kód: 400)".
     */
    override fun withCode(r: String, c: Int) = "$r (kód: $c)"
    override fun noLiveConnection(d: String) = "Nincs kapcsolat a Gemini Live-val: $d"
    override val noServerResponse = "Nincs válasz a szervertől"
    override fun noConnection(m: String) = "Nincs kapcsolat: $m"

    override val noApiKey = "Nincs megadva Gemini API-kulcs (nyissa meg a Beállításokat)"
    override val errRequest = "Hibás kérés"
    override val errKey = "Érvénytelen kulcs"
    override val errKeyAccess = "Érvénytelen kulcs vagy nincs hozzáférés"
    override val errQuota = "Gemini kéréskorlát"
    override val errServer = "Gemini szerverhiba"
    /**
     * "A(z)" covers both articles because the first letter of the model name is not known in
     * advance.
     */
    override fun errModelNotFound(m: String) = "A(z) „$m” modell nem található"
    override val emptyResponse = "Üres válasz a modelltől"
    override val unexpectedResponse = "A modell váratlan választ adott"
    override val noSummaryReceived = "Nem érkezett összefoglaló"
    /**
     * sec is printed as is, with "mp" as the seconds abbreviation. For example, 30 gives "…nem
     * válaszolt 30 mp alatt".
     */
    override fun noReplyIn(sec: Int) = "A Gemini nem válaszolt $sec mp alatt"
    override fun emptySummary(m: String) = "A(z) $m modell üres összefoglalót adott"
    override fun waitingNetwork(m: String) = "Nincs internet — az összefoglaló automatikusan elkészül, amint lesz hálózat. ($m)"
    override fun noGemini(m: String) = "Nincs kapcsolat a Geminivel: $m"
    /**
     * When skipped is null, only the model part is returned. When it is not null, a parenthetical
     * is added saying that the skipped model's daily free quota is used up.
     */
    override fun summaryVia(model: String, skipped: String?) =
        "Az összefoglaló működik · $model" +
            (if (skipped != null) " (a(z) $skipped napi ingyenes kerete elfogyott)" else "")
    /**
     * hours is inserted as an integer exactly as passed, because no rounding happens here.
     */
    override fun dailyQuota(model: String, hours: Int) =
        "A(z) $model napi ingyenes Gemini-kerete elfogyott. Kb. $hours óra múlva újul meg."
    /**
     * The sentence is built from three literals, and the trailing spaces of the first two keep the
     * words separated once they are joined.
     */
    override fun allQuota(hours: Int) =
        "Az összefoglalók napi ingyenes Gemini-kerete minden modellnél elfogyott. " +
            "Kb. $hours óra múlva újul meg. Hogy ne ütközzön korlátba, kapcsolja be a " +
            "fizetést (Billing) a Google AI Studióban — egy összefoglaló kb. egy cent."

    /**
     * askTitle, askText, askNo and askRemember belong to the prompt that offers a summary.
     * askRemember is the label for keeping the chosen answer.
     */
    override val askTitle = "Készítsünk összefoglalót?"
    override val askText = "A Gemini kiemeli a lényeget, a döntéseket és a feladatokat. Általában egy percen belül elkészül."
    override val askNo = "Most nem"
    override val askRemember = "Választás megjegyzése"
    override val summarySection = "Összefoglaló leállítás után"
    /**
     * Labels for the three summary modes, paired with modeHint, which says a summary can still be
     * made later from the meeting screen.
     */
    override val modeAsk = "Kérdezzen"
    override val modeAlways = "Mindig"
    override val modeNever = "Soha"
    override val modeHint = "Összefoglalót később is készíthet a megbeszélés képernyőjén."
    /**
     * Unlike every other entry, this is the English name of the language and not Hungarian text.
     */
    override val summaryLanguage = "Hungarian"
    /**
     * Five section headings in a fixed order: short version, main points, decisions, tasks and
     * open questions.
     */
    override val sections = listOf("Röviden", "Fő pontok", "Döntések", "Feladatok", "Nyitott kérdések")
    /**
     * The Hungarian word for "none", kept as a single bare word with no sentence around it.
     */
    override val noneWord = "nincs"
}
