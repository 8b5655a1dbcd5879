package uz.gavharlabs.livetranslator

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uz.gavharlabs.livetranslator.stubs.GeminiStub

/**
 * The app's launcher on this machine (start.sh): Robolectric is the Android host and creates the real
 * App; this points the Gemini setting at the stand-in from stubs/, launches the real MainActivity,
 * prints the texts of the first screen and, under native graphics, writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, as the tests use: the whole Splash has room
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val stub = GeminiStub(setOf(KEY), setOf(Prefs.translateModel, Prefs.summaryModel))
        Prefs.geminiServer = stub.start()
        println("Gemini stand-in: ${Prefs.geminiServer} (API key: $KEY)")
        rule.waitForIdle()
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
        println("First screen:\n  " + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n  "))
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val png = File("target/screen.png")
            rule.runOnUiThread {
                val v = rule.activity.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen: ${png.path}")
        }
        stub.close()
    }

    companion object { const val KEY = "stand-in-key" }
}
