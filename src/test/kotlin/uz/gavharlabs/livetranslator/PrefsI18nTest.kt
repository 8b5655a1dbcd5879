/*
 * Tests the Prefs properties backed by the shared preferences file named settings, and how I18n
 * picks the UI language. Writes through sp bypass Prefs' checks, so a test can plant a bad stored
 * value and watch the getter normalise it. restoreLocale undoes the Locale.setDefault calls made
 * by the UI-language test.
 */
package uz.gavharlabs.livetranslator

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsI18nTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val savedLocale = Locale.getDefault()

    @After fun restoreLocale() = Locale.setDefault(savedLocale)

    @Test fun languageDefaultsAndNormalisation() {
        assertEquals("ru", Prefs.targetLang)
        assertEquals("en", Prefs.sourceLang)
        Prefs.targetLang = "en"
        assertEquals("ru", Prefs.sourceLang)          // default source follows the target
        // A stored target that is not supported reads back as the default ru instead of failing.
        sp.edit().putString("target", "xx").commit()
        assertEquals("ru", Prefs.targetLang)
        Prefs.targetLang = "de"
        // Setting an unsupported target stores the default ru, not the rejected value. The source
        // behaves the same way and stores en, the default for a target of ru.
        assertEquals("ru", sp.getString("target", null))
        Prefs.sourceLang = "zz"
        assertEquals("en", sp.getString("source", null))
        sp.edit().putString("source", "qq").commit()
        assertEquals("en", Prefs.sourceLang)
        Prefs.sourceLang = "hu"
        assertEquals("hu", Prefs.sourceLang)
    }

    @Test fun summaryModeAndModelDefaults() {
        assertEquals("ask", Prefs.summaryMode)
        Prefs.summaryMode = "always"; assertEquals("always", Prefs.summaryMode)
        Prefs.summaryMode = "never"; assertEquals("never", Prefs.summaryMode)
        // An unknown mode such as sometimes reads back as ask.
        Prefs.summaryMode = "sometimes"; assertEquals("ask", Prefs.summaryMode)

        assertEquals("gemini-3.5-live-translate-preview", Prefs.translateModel)
        // Model names are trimmed, and a blank name falls back to the default.
        Prefs.translateModel = "  my-live  "; assertEquals("my-live", Prefs.translateModel)
        Prefs.translateModel = "   "; assertEquals("gemini-3.5-live-translate-preview", Prefs.translateModel)
        assertEquals(Prefs.DEFAULT_SUMMARY_MODEL, Prefs.summaryModel)
        Prefs.summaryModel = " my-sum "; assertEquals("my-sum", Prefs.summaryModel)
        Prefs.summaryModel = ""; assertEquals(Prefs.DEFAULT_SUMMARY_MODEL, Prefs.summaryModel)
    }

    @Test fun uiLanguageFromLocaleUnlessStored() {
        // Sets the JVM default locale, runs I18n.init again and returns the UI language it chose.
        fun initWith(locale: String): String { Locale.setDefault(Locale(locale)); I18n.init(ctx); return I18n.lang }
        assertNull(Prefs.uiLang)
        // With no uiLang stored, uk maps to ru, ru, hu and uz are kept as they are, and the
        // unsupported de falls back to en.
        assertEquals(
            listOf("ru", "ru", "hu", "uz", "en"),
            listOf("uk", "ru", "hu", "uz", "de").map(::initWith),
        )
        // Once uiLang is stored, it wins over the locale.
        Prefs.uiLang = "hu"
        assertEquals("hu", initWith("ru"))
    }

    @Test fun setIgnoresUnsupportedAndRenamesChannel() {
        // After each set call, the name of the notification channel App.CHANNEL_ID is compared
        // with the channelName of the chosen language.
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        fun channel() = nm.getNotificationChannel(App.CHANNEL_ID).name.toString()
        I18n.set(ctx, "en")
        assertEquals(En.channelName, channel())
        // de is unsupported, so both the active language and the stored uiLang stay en.
        I18n.set(ctx, "de")
        assertEquals("en", I18n.lang)
        assertEquals("en", Prefs.uiLang)
        I18n.set(ctx, "hu")
        assertEquals(Hu, I18n.s)
        assertEquals("hu", Prefs.uiLang)
        assertEquals(Hu.channelName, channel())
        I18n.set(ctx, "uz")
        assertEquals(Uz.channelName, channel())
    }

    @Test fun ruPluralForms() {
        // 11 and 12 take many even though they end in 1 and 2, while 21 and 22 follow their last
        // digit, and 111 is many again.
        assertEquals(
            listOf("one", "few", "many", "many", "many", "one", "few", "many"),
            listOf(1, 3, 5, 11, 12, 21, 22, 111).map { ruPlural(it, "one", "few", "many") },
        )
    }
}
