package uz.gavharlabs.livetranslator

import android.app.Application
import android.app.NotificationManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Prefs must be ready first: I18n.init reads Prefs.uiLang and creates the channel that the
        // deletion below leaves in place.
        Prefs.init(this)
        I18n.init(this)            // UI language
        MeetingStore.init(this)
        LiveSession.init(this)
        Summaries.init(this)
        // Remove the stale "recording" channel. Everything else lives on
        // [CHANNEL_ID], which [I18n.updateChannel] has already (re)created
        // by the time we get here.
        getSystemService(NotificationManager::class.java)?.deleteNotificationChannel("recording")
    }

    companion object { const val CHANNEL_ID = "live_translation" }
}
