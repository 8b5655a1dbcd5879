/*
 * Supplies the app's Uzbek interface text as a stateless singleton that implements Strings. Most
 * members are fixed labels. The remaining functions splice runtime values (counts, language codes,
 * model names, error details, hours) into Uzbek sentence templates. No member reads or changes
 * shared state, so every result depends only on its arguments. The Locale and the three date
 * patterns sit beside the text, so date formatting can follow the same language.
 */
package uz.gavharlabs.livetranslator

import java.util.Locale

/** O'zbekcha interfeys. */
object Uz : Strings {
    /**
     * Built from the language code alone, with no country or script, so the default Locale data
     * for Uzbek decides the month names that the patterns below produce.
     */
    override val locale = Locale("uz")
    /**
     * The pattern letters follow the standard Java date-format syntax: d is the unpadded day, MMM
     * the short month name, yyyy the year and HH the 24-hour hour. A day 5 at 14:07 renders as
     * "5-<short month> <year>, 14:07".
     */
    override val patFull = "d-MMM yyyy, HH:mm"
    override val patShort = "d-MMM, HH:mm"
    /**
     * MMMM gives the full month name, and the time is left out, so this pattern suits a day-level
     * heading rather than a single timestamp.
     */
    override val patDay = "d-MMMM yyyy"

    /**
     * The Uzbek oʻ in these strings is written with the modifier letter turned comma (ʻ) rather
     * than an ASCII apostrophe. Edits should keep the same character so text stays uniform across
     * the file.
     */
    override val back = "Orqaga"
    override val history = "Tarix"
    override val settings = "Sozlamalar"
    override val cancel = "Bekor qilish"
    override val delete = "Oʻchirish"
    override val appLanguage = "Ilova tili"

    /**
     * A tagline follows, then three numbered title/text pairs (f1 to f3) describing features, then
     * the start-button label.
     */
    override val tagline = "Uchrashuvlarni jonli tarjima — ovoz va matn bilan"
    override val f1Title = "Real vaqtda tarjima"
    override val f1Text = "Gapiring — tarjima darhol chiqadi"
    override val f2Title = "Quloqchinda ovoz"
    override val f2Text = "Xuddi sinxron tarjimondek"
    override val f3Title = "Uchrashuv xulosasi"
    override val f3Text = "Mohiyat, qarorlar va vazifalar"
    override val start = "Boshlash"
    override val developedBy = "Nurlab.example tomonidan ishlab chiqilgan"

    /**
     * Status and caption labels for the live recording screen, including two different finishing
     * texts: a full one and a short one.
     */
    override val statusLive = "Efirda · Gemini Live"
    override val connecting = "Ulanmoqda…"
    override val finishingTranslation = "Tarjima yakunlanmoqda…"
    override val readyToRecord = "Yozishga tayyor"
    override val captionOriginal = "asl matn"
    override val captionTranslation = "tarjima"
    override val recordingSaved = "Yozuv saqlandi"
    override val ready = "Tayyor"
    override val translating = "Tarjima qilinmoqda"
    override val finishingShort = "Yakunlanmoqda…"
    override val voiceOnLabel = "ovoz yoqilgan"
    override val voiceLabel = "ovoz"
    override val addKey = "Gemini API kalitini qoʻshing"
    override val addKeySub = "Bepul, bir daqiqa vaqt oladi"
    override val speechLanguage = "Nutq tili"
    override val translationLanguage = "Tarjima tili"
    override val swapLanguages = "Tillarni almashtirish"
    override val stopRecording = "Yozishni toʻxtatish"
    override val startRecording = "Yozishni boshlash"
    override val voiceOffAction = "Ovozni oʻchirish"
    override val voiceOnAction = "Ovozni yoqish"
    override val micPermission = "Mikrofonga ruxsat kerak"

    /**
     * Empty-history texts and the relative day words that stand in for a date.
     */
    override val noMeetings = "Hozircha uchrashuvlar yoʻq"
    override val noMeetingsText = "Birinchi uchrashuvni yozib oling — tarjima va xulosa shu yerda paydo boʻladi"
    override val today = "Bugun"
    override val yesterday = "Kecha"
    override val summarizing = "Xulosa tayyorlanmoqda…"

    override val deleteMeetingQ = "Uchrashuv oʻchirilsinmi?"
    override val deleteMeeting = "Uchrashuvni oʻchirish"

    /**
     * The three tab labels are reused in upper case as the
     * shareSummary/shareTranslation/shareOriginal headings for shared text.
     */
    override val tabSummary = "Xulosa"
    override val tabTranslation = "Tarjima"
    override val tabOriginal = "Asl matn"
    override val createSummary = "Xulosa yaratish"
    override val regenerate = "Yangilash"
    override val copy = "Nusxalash"
    override val geminiPreparing = "Gemini xulosa tayyorlamoqda…"
    override val usuallyMinute = "Odatda bir daqiqagacha"
    override val noSummary = "Hali xulosa yoʻq"
    override val noSummaryText = "Gemini uchrashuvning mohiyati, qarorlari va vazifalarini ajratib beradi"
    override val noText = "Bu uchrashuvda matn yoʻq"
    override val share = "Ulashish"
    override val shareMeeting = "Uchrashuvni ulashish"
    override val shareSummary = "XULOSA"
    override val shareTranslation = "TARJIMA"
    override val shareOriginal = "ASL MATN"

    override val apiKeyTitle = "Gemini API kaliti"
    override val keyLabel = "Kalit"
    override val show = "Koʻrsatish"
    override val hide = "Yashirish"
    override val getKeyFree = "Kalitni bepul olish → aistudio.google.com/apikey"
    override val checking = "Tekshirilmoqda…"
    override val checkKey = "Kalit va modellarni tekshirish"
    override val liveWorks = "Jonli tarjima ishlayapti"
    override val summaryWorks = "Xulosa ishlayapti"

    override val translationSection = "Tarjima"
    override val speakTitle = "Tarjimani ovozda oʻqish"
    override val speakText = "Tarjima ovozi quloqchinda, xuddi sinxron tarjimondek. Yozish vaqtida ham yoqish mumkin"
    override val testSound = "Quloqchindagi ovozni tekshirish"
    override val testSoundHint = "Ikki marta signal eshitilishi kerak"
    override val echoTitle = "Tarjima tilidagi nutq ham pastki panelga"
    override val echoText = "Agar uchrashuvda ikkala tilda gapirilsa, pastki panel uchrashuvning toʻliq yozuviga aylanadi"

    /**
     * The how1 and how2 explanations are long prose and are kept as single literals, so any line
     * wrapping is left to the display.
     */
    override val modelsSection = "Gemini modellari"
    override val modelLive = "Jonli tarjima"
    override val modelSummary = "Xulosa"
    override val howItWorks = "Qanday ishlaydi"
    override val how1 = "Mikrofondagi ovoz uzluksiz ravishda Gemini Live Translate — sinxron tarjima modeliga uzatiladi. Nutq boʻlaklarga kesilmaydi: model kontekstni tinglab, qachon tarjima qilishni oʻzi hal qiladi. Matn tugallangan gaplarga yigʻiladi, tugallanmagan qismi ochroq koʻrsatiladi."
    override val how2 = "Tillar: ingliz, rus, venger, oʻzbek. Toʻxtatgandan soʻng soʻrovingiz boʻyicha Gemini xulosa tayyorlaydi: mohiyat, asosiy fikrlar, qarorlar, vazifalar va ochiq savollar."

    override val aboutApp = "Ilova haqida"
    override val aboutSub = "Versiya, tillar, ishlab chiquvchi"
    override val aboutDesc = "Uchrashuvlarni jonli tarjima — ovoz va matn bilan. Odatdagidek gapiring: ilova darhol tarjima qiladi, uchrashuvdan soʻng esa xohishingizga koʻra xulosa tayyorlaydi."
    override val canDo = "Nimalar qila oladi"
    /**
     * Five feature lines in display order; the trailing comma lets an entry be appended without
     * touching the previous line.
     */
    override val features = listOf(
        "Mikrofondagi nutqni sinxron tarjima qilish",
        "Tarjimani quloqchinda ovozda eshitish",
        "Fonda va ekran oʻchiq holatda ishlaydi",
        "Xulosa: mohiyat, qarorlar, vazifalar va ochiq savollar",
        "Tarjima va asl matn bilan uchrashuvlar tarixi",
    )
    override val languages = "Tillar"
    override val poweredBy = "Tarjima va ovoz — Gemini Live Translate, xulosa — Gemini."
    override val developer = "ISHLAB CHIQUVCHI"

    /**
     * Labels used for the notification channel and the notification actions; two of them embed an
     * emoji directly in the literal.
     */
    override val channelName = "Jonli tarjima"
    override val channelDesc = "Yozish vaqtidagi tarjima — bildirishnomalar panelida va qulflangan ekranda"
    override val notifSpeak = "Gapiring — tarjima shu yerda chiqadi"
    override val notifConnecting = "Gemini bilan ulanmoqda…"
    override val notifVoiceTag = "🎧 ovoz"
    override val notifStop = "Toʻxtatish"
    override val notifVoiceOff = "Ovozni oʻchirish"
    override val notifVoiceOn = "Ovozni yoqish 🎧"
    override val notifFinishing = "Tarjima yakunlanmoqda…"
    override val notifSummarizing = "Uchrashuv xulosasi tayyorlanmoqda…"

    /**
     * Fixed error messages with no placeholders. The parameterised error variants are the
     * functions further down.
     */
    override val micOpenFailed = "Mikrofonni ochib boʻlmadi"
    override val noSpeech = "Nutq aniqlanmadi — uchrashuv saqlanmadi"
    override val mediaVolumeZero = "Media ovozi nolda — tarjimani eshitish uchun ovozni oshiring"
    override val reconnecting = "Aloqa uzildi, qayta ulanmoqda…"
    override val noDescription = "tafsilotsiz"
    override val noServerResponse = "Serverdan javob yoʻq"
    override val noApiKey = "Gemini API kaliti kiritilmagan (Sozlamalarni oching)"
    override val errRequest = "Soʻrov xatosi"
    override val errKey = "Kalit yaroqsiz"
    override val errKeyAccess = "Kalit yaroqsiz yoki ruxsat yoʻq"
    override val errQuota = "Gemini soʻrovlar limiti"
    override val errServer = "Gemini server xatosi"
    override val emptyResponse = "Model boʻsh javob qaytardi"
    override val unexpectedResponse = "Model kutilmagan javob qaytardi"
    override val noSummaryReceived = "Xulosa olinmadi"

    /**
     * Text for the post-recording summary prompt, plus the three summary modes (ask, always,
     * never) offered in settings.
     */
    override val askTitle = "Uchrashuv xulosasi tayyorlansinmi?"
    override val askText = "Gemini mohiyat, qarorlar va vazifalarni ajratib beradi. Odatda bir daqiqagacha vaqt oladi."
    override val askNo = "Hozir emas"
    override val askRemember = "Tanlovni eslab qolish"
    override val summarySection = "Toʻxtatgandan keyin xulosa"
    override val modeAsk = "Soʻrash"
    override val modeAlways = "Har doim"
    override val modeNever = "Hech qachon"
    override val modeHint = "Xulosani keyinroq ham uchrashuv ekranidagi tugma orqali yaratish mumkin."
    /**
     * Unlike every other member, this value is written in English and names the language and
     * script rather than being Uzbek display text.
     */
    override val summaryLanguage = "Uzbek (Latin script)"
    /**
     * Exactly five section headings, in the order given; a caller that pairs them by position
     * depends on that order.
     */
    override val sections = listOf("Qisqacha", "Asosiy fikrlar", "Qarorlar", "Vazifalar", "Ochiq savollar")
    override val noneWord = "yoʻq"

    /**
     * The count follows the word, so n is shown as given with no plural handling, e.g. 3 gives
     * "ovoz · 3".
     */
    override fun soundCount(n: Int) = "ovoz · $n"
    /**
     * Maps a language code to its adverbial Uzbek form ("in English" and so on) so it reads
     * naturally after "gapiring". Example: "en" gives "…va inglizcha gapiring…". Any code other
     * than the four listed falls back to the Russian form.
     */
    override fun sourceHint(lang: String): String {
        val lang0 = when (lang) {
            "ru" -> "ruscha"
            "uz" -> "oʻzbekcha"
            "en" -> "inglizcha"
            "hu" -> "vengercha"
            else -> "ruscha"
        }
        return "Yozish tugmasini bosing va $lang0 gapiring — tarjima pastda chiqadi"
    }
    /**
     * Uses a capitalised adjective form because the name opens the sentence, e.g. "hu" gives
     * "Vengercha tarjima…". Unknown codes fall back to Russian, just as in sourceHint.
     */
    override fun targetHint(lang: String): String {
        val lang0 = when (lang) {
            "ru" -> "Ruscha"
            "uz" -> "Oʻzbekcha"
            "en" -> "Inglizcha"
            "hu" -> "Vengercha"
            else -> "Ruscha"
        }
        return "$lang0 tarjima shu yerda darhol paydo boʻladi"
    }
    /**
     * "ta" is the Uzbek counting word, and the noun stays singular after a number, so 0, 1 and 12
     * all use the same template.
     */
    override fun meetingsCount(n: Int) = "$n ta uchrashuv"
    /**
     * The title is wrapped in guillemets as given, with no trimming or escaping.
     */
    override fun deleteMeetingText(title: String) = "«$title» butunlay oʻchiriladi, uni tiklab boʻlmaydi."
    override fun sentencesShort(n: Int) = "$n ta gap"
    override fun meetingTitle(date: String) = "Uchrashuv $date"
    override fun liveFailed(m: String) = "Jonli tarjima: $m"
    override fun summaryFailed(m: String) = "Xulosa: $m"
    override fun soundFailed(m: String) = "Ovoz ishga tushmadi: $m"
    override fun defaultModel(m: String) = "Standart: $m"
    /**
     * The name of the higher-quality model is hard-coded in the text, separately from the m
     * argument.
     */
    override fun defaultSummaryModel(m: String) = "Standart: $m · eng yuqori sifat: gemini-pro-latest"
    override fun versionLine(v: String) = "Blabla · versiya $v"
    override fun versionPill(v: String) = "Versiya $v"
    /**
     * When connected is false, a "connecting…" suffix is appended. For example, pair "EN→UZ" gives
     * "Tarjima EN→UZ · ulanmoqda…".
     */
    override fun notifTitle(pair: String, connected: Boolean) =
            if (connected) "Tarjima $pair" else "Tarjima $pair · ulanmoqda…"

    override fun recordStartFailed(m: String) = "Yozishni boshlab boʻlmadi: $m"
    override fun micError(m: String) = "Mikrofon xatosi: $m"
    override fun finishError(m: String) = "Yakunlashda xato: $m"
    override fun voiceFailed(m: String) = "Ovoz ishga tushmadi: $m"
    override fun keyInvalid(r: String) = "Kalit yaroqsiz: $r"
    override fun modelUnavailable(r: String) = "Model mavjud emas: $r"
    override fun quotaExceeded(r: String) = "Gemini limiti tugadi: $r"
    /**
     * Appends the numeric code in parentheses. For example, r "Kalit yaroqsiz" with c 403 gives
     * "Kalit yaroqsiz (kod 403)".
     */
    override fun withCode(r: String, c: Int) = "$r (kod $c)"
    override fun noLiveConnection(d: String) = "Gemini Live bilan aloqa yoʻq: $d"
    override fun noConnection(m: String) = "Aloqa yoʻq: $m"
    override fun errModelNotFound(m: String) = "«$m» modeli topilmadi"
    /**
     * sec is inserted verbatim, so any unit conversion or rounding must happen before the call.
     */
    override fun noReplyIn(sec: Int) = "Gemini $sec soniya ichida javob bermadi"
    override fun emptySummary(m: String) = "$m modeli boʻsh xulosa qaytardi"
    /**
     * The detail m goes last in parentheses, after the explanation that the summary will be
     * prepared once the network returns.
     */
    override fun waitingNetwork(m: String) = "Internet yoʻq — tarmoq paydo boʻlganda xulosa avtomatik tayyorlanadi. ($m)"
    override fun noGemini(m: String) = "Gemini bilan aloqa yoʻq: $m"
    /**
     * A null skipped adds nothing. Otherwise the suffix, which starts with its own space, names
     * the model whose free daily limit ran out. For example, model "A" with skipped "B" gives
     * "Xulosa ishlayapti · A (B modelining bepul kunlik limiti tugagan)".
     */
    override fun summaryVia(model: String, skipped: String?): String {
        val s = if (skipped == null) "" else " ($skipped modelining bepul kunlik limiti tugagan)"
        return "Xulosa ishlayapti · $model$s"
    }

    /**
     * hours is shown as an integer after "Taxminan" (about), so the caller decides how to round
     * the wait time.
     */
    override fun dailyQuota(model: String, hours: Int) =
        "$model modelining bepul kunlik Gemini limiti tugadi. Taxminan $hours soatdan keyin yangilanadi."
    /**
     * Three literals are concatenated, and each one except the last ends with a space so the
     * sentences stay separated. The last one uses a typographic apostrophe (’) rather than the ʻ
     * used elsewhere.
     */
    override fun allQuota(hours: Int) =
        "Xulosa uchun bepul kunlik Gemini limiti barcha modellarda tugadi. " +
            "Taxminan $hours soatdan keyin yangilanadi. Limitga duch kelmaslik uchun " +
            "Google AI Studio’da toʻlovni (Billing) yoqing — bitta xulosa taxminan bir sent turadi."
}
