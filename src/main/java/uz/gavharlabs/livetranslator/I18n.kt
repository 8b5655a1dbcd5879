package uz.gavharlabs.livetranslator

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

/**
 * UI language. Independent from the translation direction: you can read
 * the interface in one language while translating into any language.
 */
object I18n {
    /** Every supported UI language. */
    val ALL = listOf("en", "ru", "hu", "uz")

    // Snapshot state so that reads from composables stay reactive.
    private val state: MutableState<String> = mutableStateOf("ru")
    val lang: String get() = state.value

    /**
     * Any value outside en/uz/hu resolves to Ru, which matches the initial "ru" state.
     */
    val s: Strings get() = when (state.value) { "en" -> En; "uz" -> Uz; "hu" -> Hu; else -> Ru }

    /** Called once from App.onCreate. */
    fun init(context: Context) {
        // A stored choice wins over the phone locale. Otherwise the locale picks the starting
        // language.
        state.value = Prefs.uiLang ?: systemDefault()
        updateChannel(context)
    }

    /** Switch language: persists, updates the notification channel. */
    fun set(context: Context, lang: String) {
        // Unsupported codes are ignored, so neither Prefs nor the state ever receives them from
        // here.
        if (lang !in ALL) return
        Prefs.uiLang = lang
        state.value = lang
        // This runs after the state change, so the channel text uses the new language.
        updateChannel(context)
    }

    /** Best default from the phone’s system language. */
    private fun systemDefault(): String = when (Locale.getDefault().language) {
        "ru", "be", "uk", "kk", "ky", "tg", "hy", "az", "ka" -> "ru"
        "uz" -> "uz"
        "hu" -> "hu"
        else -> "en"
    }

    /** Keeps the persistent channel named in the current language. */
    fun updateChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(
            App.CHANNEL_ID, s.channelName,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = s.channelDesc
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // Re-creating an existing channel id updates its name and description. Sound, vibration
        // and badge settings of an existing channel stay as they were.
        mgr.createNotificationChannel(ch)
    }
}

val tr: Strings get() = I18n.s

/** Russian plural resolution (3 forms). */
fun ruPlural(n: Int, one: String, few: String, many: String): String {
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        // 11 takes "many", not "one": 21 → one, 111 → many, 12 → many.
        mod10 == 1 && mod100 != 11 -> one
        mod10 in 2..4 && mod100 !in 12..14 -> few
        else -> many
    }
}
