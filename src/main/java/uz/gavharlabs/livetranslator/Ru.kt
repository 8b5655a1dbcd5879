/*
 * Provides the Russian interface texts through the Strings interface: a locale, three date
 * patterns, fixed labels, and functions that put counts, titles, model names, error reasons or
 * language codes into Russian sentences. Every member is a read-only val or a function that builds
 * its string on each call, so the object keeps no mutable state and callers can read it from
 * anywhere. Counts paired with a noun go through ruPlural so the noun agrees with the number,
 * while soundCount and sentencesShort avoid agreement by using a fixed form. Language codes other
 * than en, hu and uz fall back to Russian wording.
 */
package uz.gavharlabs.livetranslator

import java.util.Locale

/** Русский. Падежи для чисел делаются ruPlural(). */
object Ru : Strings {
    /**
     * Paired with the patterns below, this locale makes month names come out in Russian; HH is a
     * 24-hour clock and yyyy a four-digit year.
     */
    override val locale = Locale("ru")
    /**
     * patShort is patFull without the year, and patDay drops the time and writes the full month
     * name (MMMM) instead of the short one (MMM).
     */
    override val patFull = "d MMM yyyy, HH:mm"
    override val patShort = "d MMM, HH:mm"
    override val patDay = "d MMMM yyyy"

    override val back = "Назад"
    override val history = "История"
    override val settings = "Настройки"
    override val cancel = "Отмена"
    override val delete = "Удалить"
    override val appLanguage = "Язык приложения"

    override val tagline = "Живой перевод встреч — голосом и текстом"
    override val f1Title = "Перевод в реальном времени"
    override val f1Text = "Говорите — перевод появляется сразу"
    override val f2Title = "Голос в наушниках"
    override val f2Text = "Как у синхронного переводчика"
    override val f3Title = "Саммари встречи"
    override val f3Text = "Суть, решения и задачи"
    override val start = "Начать"
    override val developedBy = "Разработано acme.example"

    override val statusLive = "В эфире · Gemini Live"
    override val connecting = "Подключаюсь…"
    override val finishingTranslation = "Завершаю перевод…"
    override val readyToRecord = "Готов к записи"
    override val captionOriginal = "оригинал"
    override val captionTranslation = "перевод"
    override val recordingSaved = "Запись сохранена"
    override val ready = "Готов"
    override val translating = "Идёт перевод"
    override val finishingShort = "Завершаю…"
    override val voiceOnLabel = "озвучка вкл"
    override val voiceLabel = "озвучка"
    override val addKey = "Добавьте API-ключ Gemini"
    override val addKeySub = "Бесплатно, займёт минуту"
    override val speechLanguage = "Язык речи"
    override val translationLanguage = "Язык перевода"
    override val swapLanguages = "Поменять языки"
    override val stopRecording = "Остановить запись"
    override val startRecording = "Начать запись"
    override val voiceOffAction = "Выключить озвучку"
    override val voiceOnAction = "Включить озвучку"
    override val micPermission = "Нужен доступ к микрофону"

    override val noMeetings = "Пока нет встреч"
    override val noMeetingsText = "Запишите первую встречу — здесь появятся перевод и саммари"
    override val today = "Сегодня"
    override val yesterday = "Вчера"
    override val summarizing = "Делаю саммари…"
    /**
     * The count is written as digits, then a space, then the form ruPlural picks from the three
     * noun forms for n; for n = 3 the result is "3 " followed by that form.
     */
    override fun meetingsCount(n: Int) = "$n ${ruPlural(n, "встреча", "встречи", "встреч")}"
    override val deleteMeetingQ = "Удалить встречу?"
    /**
     * The title is wrapped in Russian guillemets, so a title "Планёрка" gives «Планёрка» followed
     * by the warning; an empty title leaves just the empty quote pair.
     */
    override fun deleteMeetingText(title: String) = "«$title» будет удалена без возможности восстановления."
    override val deleteMeeting = "Удалить встречу"
    override val tabSummary = "Саммари"
    override val tabTranslation = "Перевод"
    override val tabOriginal = "Оригинал"
    override val createSummary = "Создать саммари"
    override val regenerate = "Пересоздать"
    override val copy = "Копировать"
    override val geminiPreparing = "Gemini готовит саммари…"
    override val usuallyMinute = "Обычно до минуты"
    override val noSummary = "Саммари ещё нет"
    override val noSummaryText = "Gemini выделит суть, решения и задачи встречи"
    override val noText = "В этой встрече нет текста"
    override val share = "Поделиться"
    override val shareMeeting = "Поделиться встречей"
    override val shareSummary = "САММАРИ"
    override val shareTranslation = "ПЕРЕВОД"
    override val shareOriginal = "ОРИГИНАЛ"

    override val apiKeyTitle = "API-ключ Gemini"
    override val keyLabel = "Ключ"
    override val show = "Показать"
    override val hide = "Скрыть"
    override val getKeyFree = "Получить ключ бесплатно → aistudio.google.com/apikey"
    override val checking = "Проверяю…"
    override val checkKey = "Проверить ключ и модели"
    override val liveWorks = "Live-перевод работает"
    override val summaryWorks = "Саммари работает"

    override val translationSection = "Перевод"
    override val speakTitle = "Озвучивать перевод"
    override val speakText = "Голос перевода в наушниках, как у синхронного переводчика. Можно включать и во время записи"
    override val testSound = "Проверить звук в наушниках"
    override val testSoundHint = "Должны прозвучать два сигнала"
    /**
     * No plural agreement here: the noun comes first and the count follows the dot, so "звук · 1"
     * and "звук · 5" are both grammatical.
     */
    override fun soundCount(n: Int) = "звук · $n"
    override val echoTitle = "Речь на языке перевода — тоже в нижнюю панель"
    override val echoText = "Если на встрече говорят на обоих языках, нижняя панель станет полной записью встречи"
    override val modelsSection = "Модели Gemini"
    override val modelLive = "Live-перевод"
    /**
     * The model name is inserted as given, e.g. m = "x" gives "По умолчанию x"; the summary
     * variant on the next function appends a fixed pointer to gemini-pro-latest.
     */
    override fun defaultModel(m: String) = "По умолчанию $m"
    override val modelSummary = "Саммари"
    override fun defaultSummaryModel(m: String) = "По умолчанию $m · максимум качества: gemini-pro-latest"

    override val howItWorks = "Как это работает"
    override val how1 = "Звук с микрофона непрерывно идёт в Gemini Live Translate — модель синхронного перевода. Речь не режется на куски: модель сама слушает контекст и решает, когда переводить. Текст собирается в законченные предложения, недоговорённое показывается бледнее."
    override val how2 = "Языки: английский, русский, венгерский, узбекский. После остановки можно попросить Gemini сделать саммари: суть, ключевые моменты, решения, задачи и открытые вопросы."

    override val aboutApp = "О приложении"
    override fun versionLine(v: String) = "Blabla · версия $v"
    override fun versionPill(v: String) = "Версия $v"
    override val aboutSub = "Версия, языки, разработчик"
    override val aboutDesc = "Живой перевод встреч — голосом и текстом. Говорите как обычно, приложение переводит сразу, а после встречи по запросу готовит саммари."
    override val canDo = "Что умеет"
    /**
     * Shown as a list in this order; it has five entries, and the comma after the last one is
     * accepted by Kotlin.
     */
    override val features = listOf(
        "Синхронный перевод речи с микрофона",
        "Озвучка перевода в наушниках",
        "Работает в фоне и при выключенном экране",
        "Саммари: суть, решения, задачи и открытые вопросы",
        "История встреч с переводом и оригиналом",
    )
    override val languages = "Языки"
    /**
     * Maps the source language code to an adverb: "en", "hu" and "uz" get their own forms, and any
     * other value, including "ru", an unknown code or an empty string, gives "по-русски".
     */
    override fun sourceHint(lang: String) =
        "Нажмите кнопку записи и говорите ${when (lang) { "en" -> "по-английски"; "hu" -> "по-венгерски"; "uz" -> "по-узбекски"; else -> "по-русски" }} — перевод появится ниже"
    /**
     * Same mapping as sourceHint but with the accusative language name after "на", so "hu" gives
     * "…перевод на венгерский" and anything unrecognised gives "русский".
     */
    override fun targetHint(lang: String) =
        "Здесь сразу появится перевод на " + when (lang) { "en" -> "английский"; "hu" -> "венгерский"; "uz" -> "узбекский"; else -> "русский" }
    override val poweredBy = "Перевод и озвучка — Gemini Live Translate, саммари — Gemini."
    override val developer = "РАЗРАБОТЧИК"

    override val channelName = "Живой перевод"
    override val channelDesc = "Перевод во время записи — в шторке и на экране блокировки"
    override val notifSpeak = "Говорите — перевод появится здесь"
    override val notifConnecting = "Подключаюсь к Gemini…"
    override val notifFinishing = "Заканчиваю перевод…"
    override val notifSummarizing = "Делаю саммари встречи…"
    /**
     * connected = true gives "Перевод " plus the pair as passed in; false appends " ·
     * подключаюсь…" to the same text.
     */
    override fun notifTitle(pair: String, connected: Boolean) =
        if (connected) "Перевод $pair" else "Перевод $pair · подключаюсь…"
    override val notifVoiceTag = "🎧 озвучка"
    override val notifStop = "Стоп"
    override val notifVoiceOff = "Выключить озвучку"
    override val notifVoiceOn = "Включить озвучку 🎧"

    override val micOpenFailed = "Не удалось открыть микрофон"
    override fun recordStartFailed(m: String) = "Не удалось запустить запись: $m"
    override fun micError(m: String) = "Ошибка микрофона: $m"
    override val noSpeech = "Речь не распознана — встреча не сохранена"
    override val mediaVolumeZero = "Громкость медиа на нуле — прибавьте громкость, чтобы слышать перевод"
    override fun finishError(m: String) = "Ошибка при завершении: $m"
    override val reconnecting = "Связь прервалась, переподключаюсь…"
    override fun voiceFailed(m: String) = "Озвучка не запустилась: $m"
    override val noDescription = "без описания"
    override val noServerResponse = "Нет ответа от сервера"
    override val noApiKey = "Не указан API-ключ Gemini (откройте Настройки)"
    override fun liveFailed(m: String) = "Live-перевод: $m"
    override fun summaryFailed(m: String) = "Саммари: $m"
    override fun soundFailed(m: String) = "Звук не запустился: $m"

    override fun keyInvalid(r: String) = "Ключ не подходит: $r"
    override fun modelUnavailable(r: String) = "Модель недоступна: $r"
    override fun quotaExceeded(r: String) = "Лимит Gemini исчерпан: $r"
    /**
     * Puts an HTTP-style status code after a reason, e.g. r = "Ошибка сервера Gemini", c = 503
     * gives "Ошибка сервера Gemini (код 503)".
     */
    override fun withCode(r: String, c: Int) = "$r (код $c)"
    override fun noLiveConnection(d: String) = "Нет связи с Gemini Live: $d"
    override fun noConnection(m: String) = "Нет соединения: $m"
    override val errKey = "Ключ не подходит"
    override val errKeyAccess = "Ключ не подходит или нет доступа"
    override val errQuota = "Лимит запросов Gemini"
    override fun errModelNotFound(m: String) = "Модель «$m» не найдена"
    override val errServer = "Ошибка сервера Gemini"
    override val errRequest = "Ошибка запроса"
    override val emptyResponse = "Пустой ответ модели"
    override val unexpectedResponse = "Модель вернула неожиданный ответ"
    override val noSummaryReceived = "Саммари не получено"
    /**
     * sec is printed as is before the abbreviation "с", so sec = 30 gives "Gemini не ответил за 30
     * с"; the abbreviation needs no plural form.
     */
    override fun noReplyIn(sec: Int) = "Gemini не ответил за $sec с"
    override fun emptySummary(m: String) = "Модель $m вернула пустое саммари"
    override fun waitingNetwork(m: String) = "Нет интернета — саммари сделается само, когда сеть появится. ($m)"
    override fun noGemini(m: String) = "Нет связи с Gemini: $m"
    /**
     * The if expression binds as the right operand of +, so a null skipped adds nothing and a
     * non-null one adds " (у <skipped> …)" after the model name.
     */
    override fun summaryVia(model: String, skipped: String?) =
        "Саммари работает · $model" +
            if (skipped == null) "" else " (у $skipped закончился бесплатный дневной лимит)"
    /**
     * hours goes before the abbreviation "ч", which avoids agreement, so hours = 5 reads "примерно
     * через 5 ч."
     */
    override fun dailyQuota(model: String, hours: Int) =
        "У модели $model закончился бесплатный дневной лимит Gemini. Он обновится примерно через $hours ч."
    /**
     * Differs from dailyQuota in naming no model, because the limit is exhausted for all of them,
     * and it adds advice about enabling Billing.
     */
    override fun allQuota(hours: Int) =
        "Бесплатный дневной лимит Gemini на саммари исчерпан у всех моделей. Обновится примерно через $hours ч. Чтобы не упираться в лимит, включите оплату (Billing) в Google AI Studio — одно саммари стоит около цента."

    override val askTitle = "Сделать саммари встречи?"
    override val askText = "Gemini выделит суть, решения и задачи. Обычно это занимает до минуты."
    override val askNo = "Не сейчас"
    override val askRemember = "Запомнить выбор"

    override val summarySection = "Саммари после остановки"
    override val modeAsk = "Спрашивать"
    override val modeAlways = "Всегда"
    override val modeNever = "Никогда"
    override val modeHint = "Саммари всегда можно сделать позже кнопкой на экране встречи."

    /**
     * The language name is written in English, unlike the Russian display strings around it.
     */
    override val summaryLanguage = "Russian"
    /**
     * Five section headings in a fixed order: brief summary, key points, decisions, tasks, open
     * questions.
     */
    override val sections = listOf("Кратко", "Ключевые моменты", "Решения", "Задачи", "Открытые вопросы")
    /**
     * Uses the abbreviation "предл." so one form fits any n, e.g. n = 4 gives "4 предл.".
     */
    override fun sentencesShort(n: Int) = "$n предл."
    /**
     * The date string is inserted as given, so formatting is left to the caller, for example with
     * patFull or patDay.
     */
    override fun meetingTitle(date: String) = "Встреча $date"
    override val noneWord = "нет"
}
