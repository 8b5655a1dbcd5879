/*
 * Sends meeting transcripts and key-check pings to the Gemini REST API, and turns its replies and
 * errors into text or a GeminiException. summarize and checkSummary walk the same model chain and
 * skip any model that Quota marks as blocked. Each call goes through generate, which builds the
 * request body and then uses post or postStream. Both transports pass failed HTTP responses to
 * httpError, which uses the three top-level parsers to tell a daily quota from a burst limit.
 * rememberDaily feeds daily failures back into Quota, and noThinking is shared across calls and
 * threads, so later calls skip blocked models and leave out a rejected thinkingConfig.
 */
package uz.gavharlabs.livetranslator

import android.util.Log
import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the cool-down window ("retry in <H>h<M>m<S>s" / "retry in
 * 8m17.4s") from the quota error block, or null if absent. Handles hours
 * too — a per-day quota's reset can be hours away.
 */
fun parseRetryIn(msg: String): Long? {
    // Every group is optional, so the regex can match with nothing captured. The minutes group
    // refuses to match before "s", so "500ms" is never read as 500 minutes.
    val m = Regex("retry in (?:(\\d+)h)?(?:(\\d+)m(?!s))?(?:([\\d.]+)s)?", RegexOption.IGNORE_CASE).find(msg) ?: return null
    val h = m.groupValues[1].toLongOrNull() ?: 0L
    val mi = m.groupValues[2].toLongOrNull() ?: 0L
    // Fractional seconds are truncated: "8m17.4s" gives mi = 8, s = 17.
    val s = m.groupValues[3].toDoubleOrNull()?.toLong() ?: 0L
    // Example: "retry in 1h2m3s" gives 3600 + 120 + 3 = 3723. A match with no numbers sums to 0
    // and returns null, the same as no match.
    val total = h * 3600 + mi * 60 + s
    return total.takeIf { it > 0 }
}

/**
 * True when the exhausted quota is DAILY rather than a per-minute burst.
 * A daily reset is hours away; a burst resets within the minute. We read
 * the wording or a reset window ≥ 10 min.
 */
fun isDailyQuota(msg: String, resetSec: Long?): Boolean =
    msg.contains("per day", ignoreCase = true) ||
        msg.contains("PerDay", ignoreCase = true) ||
        (resetSec ?: 0L) >= 600

/** Pulls the model id out of the Gemini quota message
 *  ("…, model: <id>…"). Null if the message doesn't carry one. */
fun quotaModelOf(msg: String): String? =
    Regex("model: ([\\w.\\-]+)").find(msg)?.groupValues?.get(1)?.trimEnd('.', ',')

/** Анализ встречи через Gemini REST API (generateContent). */
object Gemini {

    // This is a getter, not a stored value, so a changed Prefs.geminiServer applies to the next
    // request.
    private val BASE get() = "${Prefs.geminiServer}/v1beta/models/"

    /** Модели, которые точно не принимают thinkingConfig - чтобы спросить один раз. */
    private val noThinking = ConcurrentHashMap.newKeySet<String>()

    /** Цепочка моделей саммари: пользовательская + эти по умолчанию. */
    private fun summaryChain(): List<String> =
        listOf(
            Prefs.summaryModel,
            "gemini-flash-lite-latest",
            "gemini-3.5-flash-lite",
            "gemini-3.8-flash",
        ).map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    // A 401, or a message mentioning "API key" in any case, counts as a key problem, and both
    // callers stop walking the chain on it.
    private fun isKeyProblem(e: GeminiException): Boolean =
        e.code == 401 || (e.message ?: "").contains("API key", true)

    /** Запомнить суточную квоту модели; вернуть сколько секунд до сброса. */
    private fun rememberDaily(
        model: String,
        e: GeminiException,
    ): Long {
        // Falls back to Quota.secondsToReset() when the error carried no reset time. The failing
        // model and the model named in the quota message are both blocked for the same span.
        val reset = e.resetSec ?: Quota.secondsToReset()
        Quota.block(model, reset)
        e.quotaModel?.let { Quota.block(it, reset) }
        return reset
    }

    /**
     * Генерация саммари: сверяемся с учётом дневных лимитов, на моделях с
     * лимитом уходим в следующую по цепочке; если все исчерпаны - понятная
     * ошибка с временем сброса. Суточная квота не путается с rate-limit.
     */
    fun summarize(m: Meeting): Pair<String, String> {
        // Uses the en lines when there are any, otherwise the ru lines, with each line rendered as
        // "[time] text".
        val context =
            (m.en.ifEmpty { m.ru }).joinToString("\n") {
                "[${formatDuration(it.tMs)}] ${it.text}"
            }
        // Section titles are read by index 0..4, so tr.sections needs at least five entries.
        val s = tr.sections
        val prompt =
            buildString {
                append("Below is a transcript of a meeting recording (original language, with timestamps).\n")
                append("Write everything in ").append(tr.summaryLanguage).append(":")
                append(
                    "\n" +
                        "- \"title\": a short meeting title (up to 6 words, no quotes);\n" +
                        "- \"summary\": a structured meeting summary with exactly these section titles, in this order:\n",
                )
                append("${s[0]} — 2–3 sentences about the essence of the meeting.").append('\n')
                append("${s[1]} — the main topics and facts.").append('\n')
                append("${s[2]} — what was agreed.").append('\n')
                append("${s[3]} — who must do what and by when (if mentioned).").append('\n')
                append("${s[4]} — what remained unresolved.").append('\n')
                append(
                    "Summary format: plain text, no Markdown (no #, ** etc.). Each section title on its own line,\n",
                )
                append(
                    "each item on a new line starting with \"• \". If a section has no information, write \"• ${tr.noneWord}\".",
                )
                append("\nBe concise and do not invent anything that was not said.\n\nTranscript:\n")
                append(context)
            }

        // The prompt is built once and reused unchanged for every model in the chain.
        val parts = JSONArray().put(JSONObject().put("text", prompt))
        // firstKeyErr holds the first non-daily failure for the final report. minReset holds the
        // soonest reset seen, and Long.MAX_VALUE means none.
        var firstKeyErr: GeminiException? = null
        var minReset = Long.MAX_VALUE

        for (model in summaryChain()) {
            // Blocked models cost no request, but their remaining time still counts toward the
            // reset reported if every model fails.
            val remaining = Quota.remainingSec(model)
            if (remaining > 0) {
                minReset = minOf(minReset, remaining)
                continue
            }
            try {
                // Streams with a 240 s budget, and postStream's call timeout adds 15 s on top.
                val raw = generate(model, parts, summarySchema, timeoutMs = 240_000, stream = true)
                val o = parseJson(raw)
                val summary = o.optString("summary").trim()
                // A blank summary becomes a -1 error, so the loop moves to the next model as it
                // does for an empty reply.
                if (summary.isBlank()) throw GeminiException(-1, tr.emptySummary(model))
                return o.optString("title").trim() to summary
            } catch (e: GeminiException) {
                Log.w("Gemini", "summary with $model failed: ${e.message}")
                when {
                    // Daily exhaustion is recorded in Quota and never stored as firstKeyErr.
                    e.daily -> minReset = minOf(minReset, rememberDaily(model, e))
                    else -> {
                        if (firstKeyErr == null) firstKeyErr = e
                        when {
                            isKeyProblem(e) -> throw e // ключ - пробовать дальше бессмысленно
                            e.code == 400 || e.code == 403 || e.code == 404 || // модель
                                e.code == 429 || e.code >= 500 || // rate/перегруз
                                e.code == -1 || e.code == -2 -> Unit // нет текста/таймаут
                            else -> throw e // неизвестная ошибка - не прячем
                        }
                    }
                }
            }
        }
        // Reached when every model was blocked or ran out of its daily quota and nothing else
        // failed. Example: resets of 5000 s and 3000 s report 3000 s.
        if (firstKeyErr == null && minReset != Long.MAX_VALUE) {
            throw GeminiException(429, tr.allQuota(Quota.hours(minReset)), daily = true, resetSec = minReset)
        }
        // Otherwise the first ordinary failure is rethrown, even if some models also hit daily
        // limits.
        throw firstKeyErr ?: GeminiException(-1, tr.noSummaryReceived)
    }

    /** Разбор JSON ответа; терпим обрамляющее ``` разметку. */
    private fun parseJson(raw: String): JSONObject {
        // A reply wrapped in a ``` or ```json fence has the fence stripped before parsing.
        val jsonText = raw.trim().let {
            if (it.startsWith("```")) it.removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
            else it
        }
        return try {
            JSONObject(jsonText)
        } catch (e: Exception) {
            // If the text doesn't parse as it is, the span from the first '{' to the last '}' is
            // tried. For example, "Sure: {…} Hope this helps" keeps only the braces.
            val start = jsonText.indexOf('{'); val end = jsonText.lastIndexOf('}')
            if (start >= 0 && end > start) JSONObject(jsonText.substring(start, end + 1))
            else throw GeminiException(-1, tr.unexpectedResponse)
        }
    }

    /** Типовой короткий запрос: с reasoning-моделями ограничиваем thinking. */
    fun generate(
        model: String,
        parts: JSONArray,
        schema: JSONObject?,
        timeoutMs: Int,
        stream: Boolean = false,
    ): String {
        // A blank key fails as 401 before any request, so the chain walkers stop at once.
        val key = Prefs.apiKey
        if (key.isBlank()) throw GeminiException(401, tr.noApiKey)

        // Models already known to reject thinkingConfig go without it from the first attempt.
        var useThinking = model !in noThinking
        while (true) {
            // The body is rebuilt on each pass, because the retry must drop thinkingConfig.
            val gen = JSONObject().put("temperature", 0.2)
            // With a schema, the reply is requested as JSON that matches it. ping passes null and
            // gets plain text.
            if (schema != null) {
                gen.put("responseMimeType", "application/json")
                gen.put("responseSchema", schema)
            }
            if (useThinking) {
                // Просим минимальные рассуждения (thinking=minimal).
                // Если модель ответит 400 про thinking - повторим без параметра.
                gen.put("thinkingConfig", JSONObject().put("thinkingLevel", "minimal"))
            }
            val body =
                JSONObject()
                    .put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", parts)))
                    .put("generationConfig", gen)
            try {
                return if (stream) postStream(model, key, body, timeoutMs) else post(model, key, body, timeoutMs)
            } catch (e: GeminiException) {
                // This retries at most once per call. After the first 400 that mentions "think",
                // useThinking is false, so a second failure is rethrown.
                if (e.code == 400 && useThinking && (e.message ?: "").contains("think", true)) {
                    noThinking.add(model)
                    useThinking = false
                    continue
                }
                throw e
            }
        }
    }

    /** Короткий пинг модели - для проверки ключа в настройках. */
    fun ping(model: String): String {
        // A fixed one-word prompt with a 30 s timeout, no schema and no streaming, just to see
        // whether the key and model accept a request.
        val parts = JSONArray().put(JSONObject().put("text", "Reply with the single word OK."))
        return generate(model, parts, null, timeoutMs = 30_000)
    }

    // Marks both title and summary as required. summarize still checks summary for blank.
    private val summarySchema =
        JSONObject(
            """{"type":"OBJECT","properties":{"title":{"type":"STRING"},"summary":{"type":"STRING"}},"required":["title","summary"]}""",
        )

    // A base client created on first use. post and postStream derive their own clients from it
    // with newBuilder, sharing its connection pool.
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Проверка ключа с учётом дневных лимитов: пропускает модели на
     * исчерпанных квотах, реально проверяет первую свободную. Возвращает имя
     * проверенной модели и имя первой пропущенной модели (или null).
     */
    fun checkSummary(): Pair<String, String?> {
        // Перед проверкой ключа сбрасываем сохранённые лимиты.
        Quota.clear()
        // Same bookkeeping as summarize, plus skippedNote, the first model passed over as blocked
        // or newly out of daily quota.
        var firstKeyErr: GeminiException? = null
        var minReset = Long.MAX_VALUE
        var skippedNote: String? = null
        for (model in summaryChain()) {
            // Right after Quota.clear(), a block here comes from rememberDaily earlier in this
            // loop, e.g. when a quota message names a later model in the chain.
            if (Quota.remainingSec(model) > 0) {
                if (skippedNote == null) skippedNote = model
                continue
            }
            try {
                // The first model that answers is returned, and its reply text is ignored.
                ping(model)
                return model to skippedNote
            } catch (e: GeminiException) {
                if (e.daily) {
                    minReset = minOf(minReset, rememberDaily(model, e))
                    if (skippedNote == null) skippedNote = model
                } else {
                    // Unlike summarize, any other non-daily error moves on to the next model
                    // instead of being thrown.
                    if (isKeyProblem(e)) throw e
                    if (firstKeyErr == null) firstKeyErr = e
                }
            }
        }
        // Same final reporting as summarize: the earliest daily reset if only quotas failed,
        // otherwise the first other error.
        if (firstKeyErr == null && minReset != Long.MAX_VALUE) {
            throw GeminiException(429, tr.allQuota(Quota.hours(minReset)), daily = true, resetSec = minReset)
        }
        throw firstKeyErr ?: GeminiException(-1, tr.noSummaryReceived)
    }

    /**
     * Потоковый вызов (streamGenerateContent?alt=sse): ответ идёт кусками.
     * Returns склеенный .text всех фрагментов. Если не пришло вообще
     * ничего - GeminiException.
     */
    private fun postStream(
        model: String,
        key: String,
        body: JSONObject,
        timeoutMs: Int,
    ): String {
        // readTimeout caps silence between chunks at 60 s, while callTimeout bounds the whole
        // call. Example: 240 000 ms gives 255 s.
        val client =
            http.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS) // обрыв потока, если модель замолчала
                .callTimeout(timeoutMs.toLong() + 15_000, TimeUnit.MILLISECONDS)
                .build()
        val req =
            Request.Builder()
                .url("$BASE${model.trim()}:streamGenerateContent?alt=sse")
                .header("x-goog-api-key", key)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    val errText = resp.body?.string().orEmpty()
                    // Error bodies go through the same httpError as in post, so quota detection
                    // works for both transports.
                    throw httpError(model, resp.code, errText)
                }
                // A missing body returns an empty string, not an error.
                val src = resp.body?.source() ?: return ""
                val out = StringBuilder()
                var blockReason: String? = null
                // readUtf8Line returns null at end of stream, which ends the sequence.
                for (line in generateSequence { src.readUtf8Line() }) {
                    // Only "data:" lines carry JSON. Blank separators, other event fields and
                    // chunks that fail to parse are skipped.
                    if (!line.startsWith("data:")) continue
                    val chunk = runCatching { JSONObject(line.removePrefix("data:").trim()) }.getOrNull() ?: continue
                    // Ошибка, пришедшая в самом потоке.
                    chunk.optJSONObject("error")?.let { err ->
                        throw GeminiException(err.optInt("code", -1), err.optString("message"))
                    }
                    // A block reason is kept from any chunk, so it can be reported if no text
                    // arrives.
                    chunk.optJSONObject("promptFeedback")?.optString("blockReason")
                        ?.takeIf { it.isNotBlank() }?.let { blockReason = it }
                    // Only the first candidate is read, and chunks without parts are skipped.
                    val parts =
                        chunk.optJSONArray("candidates")?.optJSONObject(0)
                            ?.optJSONObject("content")?.optJSONArray("parts") ?: continue
                    for (i in 0 until parts.length()) {
                        val p = parts.getJSONObject(i)
                        // Parts flagged as thought are left out of the returned text.
                        if (p.optBoolean("thought", false)) continue
                        out.append(p.optString("text"))
                    }
                }
                // Text from all chunks is joined. If nothing arrived, the error gets the block
                // reason in parentheses when one was seen.
                if (out.isEmpty()) {
                    val info = blockReason?.let { " ($it)" } ?: ""
                    throw GeminiException(-1, tr.emptyResponse + info)
                }
                return out.toString()
            }
        } catch (e: InterruptedIOException) {
            // Read and call timeouts both become code -2, which summarize treats as "try the next
            // model". The message gives timeoutMs in whole seconds.
            throw GeminiException(-2, tr.noReplyIn(timeoutMs / 1000))
        }
    }

    /** Наш GeminiException по HTTP-коду и телу ошибки (общий для обеих веток). */
    private fun httpError(
        model: String,
        code: Int,
        errText: String,
    ): GeminiException {
        // The raw body, cut to 300 characters, stays the message if its JSON can't be read.
        val errMsg = errText.take(300)
        var realMsg = errMsg
        var retrySec: Int? = null
        // Any parse failure is swallowed: realMsg keeps the truncated body and retrySec stays
        // null.
        runCatching {
            val json = errText.trim()
            // Accepts a bare error object, or one wrapped in a JSON array, using the array's first
            // element.
            val root = if (json.startsWith("[")) JSONArray(json).getJSONObject(0) else JSONObject(json)
            val error = root.getJSONObject("error")
            realMsg = error.optString("message", errMsg)
            val details = error.optJSONArray("details")
            if (details != null) {
                for (i in 0 until details.length()) {
                    val d = details.getJSONObject(i)
                    when {
                        // A retryDelay such as "17.4s" becomes 17.
                        d.optString("@type").endsWith("RetryInfo") ->
                            retrySec = d.optString("retryDelay").removeSuffix("s").toDoubleOrNull()?.toInt()
                    }
                }
            }
        }
        if (code == 429) {
            // Сначала "retry in ~Ns" из текста ошибки, иначе retryDelay из RetryInfo.
            var resetSec: Long? = parseRetryIn(realMsg) ?: retrySec?.toLong()
            // A daily quota names the model from the message when it has one, falls back to
            // Quota.secondsToReset(), and sets daily so that callers record the block.
            if (isDailyQuota(realMsg, resetSec)) {
                val quotaModel = quotaModelOf(realMsg)
                resetSec = resetSec ?: Quota.secondsToReset()
                return GeminiException(429, tr.dailyQuota(quotaModel ?: model, Quota.hours(resetSec)), retrySec, true, resetSec, quotaModel)
            }
        }
        // Any other failure, including a 429 burst, gets a localized label plus the HTTP code and
        // server message, with daily left false.
        val friendly = when (code) {
            401, 403 -> tr.errKeyAccess
            400 -> if (realMsg.contains("API key", true)) tr.errKey else tr.errRequest
            429 -> tr.errQuota
            404 -> tr.errModelNotFound(model)
            else -> tr.errServer
        }
        return GeminiException(code, "$friendly (HTTP $code): $realMsg", retrySec)
    }

    private fun post(
        model: String,
        key: String,
        body: JSONObject,
        timeoutMs: Int,
    ): String {
        // Unlike streaming, readTimeout here is the full timeoutMs, since the reply arrives in one
        // piece.
        val client =
            http.newBuilder()
                .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .callTimeout(timeoutMs.toLong() + 15_000, TimeUnit.MILLISECONDS)
                .build()
        // Имя модели без пробелов по краям.
        val req =
            Request.Builder()
                .url("$BASE${model.trim()}:generateContent")
                .header("x-goog-api-key", key)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        val (code, text) =
            try {
                // The body is read inside use, so the response is closed whether reading succeeds
                // or throws.
                client.newCall(req).execute().use { it.code to (it.body?.string().orEmpty()) }
            } catch (e: InterruptedIOException) {
                throw GeminiException(-2, tr.noReplyIn(timeoutMs / 1000))
            }
        if (code !in 200..299) throw httpError(model, code, text)

        val root = JSONObject(text)
        val candidates = root.optJSONArray("candidates")
        if (candidates == null || candidates.length() == 0) {
            // Нет кандидатов - сообщаем причину блокировки, если она есть.
            val blockReason = root.optJSONObject("promptFeedback")?.optString("blockReason")
            val info = blockReason?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
            throw GeminiException(-1, tr.emptyResponse + info)
        }
        // A candidate without content or parts returns an empty string, whereas postStream throws
        // when no text arrived.
        val content = candidates.getJSONObject(0).optJSONObject("content") ?: return ""
        val parts = content.optJSONArray("parts") ?: return ""
        val sb = StringBuilder()
        for (i in 0 until parts.length()) {
            val part = parts.getJSONObject(i)
            // Parts flagged as thought are left out, as in postStream.
            if (part.optBoolean("thought", false)) continue
            sb.append(part.optString("text"))
        }
        return sb.toString()
    }
}
