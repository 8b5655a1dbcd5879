/*
 * Renders the settings screen as one scrolling column of glass cards. Each card reads a setting
 * from Prefs into Compose state and writes every edit straight back to Prefs, so there is no
 * separate save step. The speech switch is the exception: it shows LiveSession.speakOn and changes
 * it only through LiveSession.setSpeak. The key check runs runSettingsChecks in this screen's
 * coroutine scope, sharing two MutableState holders with it for the progress flag and the result
 * rows. The private helpers below give the rows their shared look, and appVersion supplies the
 * version text.
 */
package uz.gavharlabs.livetranslator.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import uz.gavharlabs.livetranslator.LiveSession
import uz.gavharlabs.livetranslator.PcmPlayer
import uz.gavharlabs.livetranslator.Prefs
import uz.gavharlabs.livetranslator.R
import uz.gavharlabs.livetranslator.tr

// The settings screen: app language, API key, translation, summary mode,
// changeable models, how-it-works, version. Includes the "echo Russian" toggle.

private val SettingsBlobs = listOf(
    Blob(-140f, -100f, 380f, blobIndigo),
    Blob(190f, 380f, 380f, Color(0xB3D88CFA)),
    Blob(-150f, 820f, 380f, blobCyan),
    Blob(170f, 1240f, 380f, Color(0xBF818CF8)),
)

/**
 * onBack goes to the header and onAbout to the last row. The remembered values are read from Prefs
 * only when the screen enters composition, so changes made elsewhere while it is shown do not
 * appear here.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onAbout: () -> Unit) {
    val c = G.c
    val context = LocalContext.current
    // Coroutines launched from this scope, the key check and the player release, are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Prefs and live session state, written back to Prefs on every change.
    var apiKey by remember { mutableStateOf(Prefs.apiKey) }
    // Not persisted, so the key is masked again each time the screen is opened.
    var showKey by remember { mutableStateOf(false) }
    var translateModel by remember { mutableStateOf(Prefs.translateModel) }
    // The switch reflects LiveSession's flow, not local state. Toggling calls LiveSession.setSpeak,
    // and the new value comes back through this flow.
    val speakOn by LiveSession.speakOn.collectAsState()
    var echoRussian by remember { mutableStateOf(Prefs.echoRussian) }
    var summaryModel by remember { mutableStateOf(Prefs.summaryModel) }
    var summaryMode by remember { mutableStateOf(Prefs.summaryMode) }

    // Live API-key check state: empty = not checked yet.
    val checkingState = remember { mutableStateOf(false) }
    val checking by checkingState
    val keyStatusState = remember { mutableStateOf(emptyList<Pair<String, Boolean>>()) }
    var keyStatus by keyStatusState

    // Test-sound status message.
    var soundStatus by remember { mutableStateOf<String?>(null) }

    // Shared by the column and the background. Scrolling 300 px down shifts the background 300 / 3
    // = 100 px to the left, giving a slower parallax drift. Integer division means 301 also gives
    // 100.
    val scroll = rememberScrollState()

    Box(Modifier.fillMaxSize()) {
        GlassBackground(SettingsBlobs, Modifier.offset { IntOffset(-scroll.value / 3, 0) })

        // statusBarsPadding comes before verticalScroll, so it stays outside the scrolling
        // viewport. The padding and navigationBarsPadding come after it, so they scroll as part of
        // the content and the bottom inset sits after the last card.
        Column(
            Modifier.fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(scroll)
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 40.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Header
            ScreenHeader(tr.settings, onBack)

            // App language card.
            SectionCard(tr.appLanguage, R.drawable.g_globe) {
                LanguageSelector()
            }

            // API key card.
            SectionCard(tr.apiKeyTitle, R.drawable.g_key) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr.keyLabel, color = c.text.copy(alpha = 0.75f), style = ts(15, 600))
                    // Each keystroke saves the key and empties keyStatus, so rows from an earlier
                    // check are never shown beside a different key. The text stays masked until
                    // showKey is turned on.
                    GlassInput(
                        value = apiKey,
                        onValueChange = { apiKey = it; Prefs.apiKey = it; keyStatus = emptyList() },
                        hint = "AIza…",
                        password = !showKey,
                        trailing = {
                            Box(
                                Modifier.height(46.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(c.accentPill)
                                    .clickable(role = Role.Button) { showKey = !showKey }
                                    .padding(horizontal = 14.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    if (showKey) tr.hide else tr.show,
                                    color = c.accentText,
                                    style = ts(16, 700),
                                )
                            }
                        },
                    )
                    // Link to get a free key - opens in the browser.
                    Text(
                        tr.getKeyFree,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable {
                                // Hands the page to whatever app handles ACTION_VIEW for that web
                                // address, using the composable's context.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://aistudio.google.com/apikey"),
                                    ),
                                )
                            }
                            .padding(vertical = 6.dp),
                        color = if (c.dark) c.accentText else Color(0xFF4F3FE0),
                        style = ts(16, 600, 22),
                    )
                    // Check the stored key and list the result rows.
                    GradientButton(
                        text = if (checking) tr.checking else tr.checkKey,
                        onClick = {
                            scope.launch {
                                // While checking is true the button is disabled, so a second
                                // check cannot start until this one finishes. The checks read
                                // Prefs.apiKey, which every edit of the field writes at once.
                                runSettingsChecks(checkingState, keyStatusState)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = apiKey.isNotBlank() && !checking,
                    )
                    // Rows appear only once a check has filled keyStatus. The next edit of the key
                    // empties it and hides them again.
                    if (keyStatus.isNotEmpty()) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each pair is a label and whether that check passed, shown in the
                            // order the check produced them.
                            for ((label, ok) in keyStatus) StatusRow(label, ok)
                        }
                    }
                }
            }

            // Translation card.
            SectionCard(tr.translationSection, R.drawable.g_volume) {
                // The checked value comes from LiveSession's flow, so a change made elsewhere in
                // LiveSession also moves this switch.
                SwitchRow(
                    title = tr.speakTitle,
                    subtitle = tr.speakText,
                    checked = speakOn,
                    onCheckedChange = { LiveSession.setSpeak(it) },
                )
                // Plays a test tone on its own PcmPlayer.
                GlassButton(
                    text = tr.testSound,
                    onClick = {
                        try {
                            // A new PcmPlayer is made on every tap. releaseAfterDelay is launched
                            // only if playTestTone returns without throwing.
                            val player = PcmPlayer()
                            player.playTestTone()
                            // Keep the player alive until the tone has played.
                            scope.launch { releaseAfterDelay(player) }
                            soundStatus = tr.testSoundHint
                        } catch (e: Throwable) {
                            // Any Throwable from creating the player or playing the tone ends up
                            // here. A null message reaches soundFailed as an empty string.
                            soundStatus = tr.soundFailed(e.message ?: "")
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = R.drawable.g_headphones,
                )
                // The status text stays until the next tap changes it; it is not cleared when the
                // tone ends.
                soundStatus?.let {
                    Text(it, color = c.muted, style = ts(14, 500))
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
                // Echo the recognised Russian text as captions while translating.
                SwitchRow(
                    title = tr.echoTitle,
                    subtitle = tr.echoText,
                    checked = echoRussian,
                    onCheckedChange = { echoRussian = it; Prefs.echoRussian = it },
                )
            }

            // Conversation summary card: when to summarize.
            SectionCard(tr.summarySection, R.drawable.g_sparkle) {
                // The first item of each pair is the value stored in Prefs.summaryMode, and the
                // second is the label shown. Picking "always" stores the string "always".
                SegmentedChoice(
                    options = listOf("ask" to tr.modeAsk, "always" to tr.modeAlways, "never" to tr.modeNever),
                    selected = summaryMode,
                    onSelect = { summaryMode = it; Prefs.summaryMode = it },
                )
                Text(tr.modeHint, color = c.text.copy(alpha = 0.66f), style = ts(14, 400, 20))
            }

            // Models card: each value with its default shown underneath.
            SectionCard(tr.modelsSection, R.drawable.g_sliders) {
                // Saved on every keystroke, and an emptied field is stored as it is. The default
                // line below is only shown as text; it is never written back.
                ModelField(
                    label = tr.modelLive,
                    value = translateModel,
                    defaultValue = tr.defaultModel("gemini-3.5-live-translate-preview"),
                    onValueChange = { translateModel = it; Prefs.translateModel = it },
                )
                ModelField(
                    label = tr.modelSummary,
                    value = summaryModel,
                    defaultValue = tr.defaultSummaryModel(Prefs.DEFAULT_SUMMARY_MODEL),
                    onValueChange = { summaryModel = it; Prefs.summaryModel = it },
                )
            }

            // How it works.
            SectionCard(tr.howItWorks, R.drawable.g_info) {
                Text(tr.how1, color = c.text.copy(alpha = 0.8f), style = ts(16, 400, 24))
                Text(tr.how2, color = c.text.copy(alpha = 0.8f), style = ts(16, 400, 24))
                Row(
                    Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LogoMark(32.dp, animated = false)
                    Spacer(Modifier.width(10.dp))
                    // appVersion may return an empty string, and versionLine receives it
                    // unchanged.
                    Text(tr.versionLine(appVersion(context)), color = c.muted, style = ts(15, 600))
                }
            }

            // Row leading to the About page.
            Row(
                Modifier.fillMaxWidth().glassCard(28.dp).clickable(role = Role.Button, onClick = onAbout)
                    .padding(start = 18.dp, end = 16.dp, top = 16.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Uses LogoMark's default animated argument, unlike the static mark in the version
                // row.
                LogoMark(48.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(tr.aboutApp, color = c.text, style = ts(19, 700))
                    Text(tr.aboutSub, color = c.text.copy(alpha = 0.68f), style = ts(15, 500))
                }
                GIcon(R.drawable.g_chev_right, c.text.copy(alpha = 0.55f), 22.dp)
            }
        }
    }
}

/**
 * Tapping anywhere on the row calls onCheckedChange with !checked, the same callback GlassSwitch
 * gets, so row and switch always toggle the same way. The checked state is owned by the caller.
 * GlassSwitch also receives the title.
 */
@Composable
// Title + subtitle with a glass switch on the right, row-tappable.
private fun SwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val c = G.c
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Switch) { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = c.text, style = ts(18, 600, 24))
            Text(subtitle, color = c.text.copy(alpha = 0.7f), style = ts(15, 400, 21))
        }
        Spacer(Modifier.width(14.dp))
        GlassSwitch(checked, onCheckedChange, title)
    }
}

/**
 * Stateless: the caller owns value and decides what onValueChange does with each edit.
 */
@Composable
// A model-id field with its default shown underneath.
private fun ModelField(label: String, value: String, defaultValue: String, onValueChange: (String) -> Unit) {
    val c = G.c
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = c.text.copy(alpha = 0.75f), style = ts(15, 600))
        GlassInput(value, onValueChange, hint = "")
        Text(
            defaultValue,
            modifier = Modifier.padding(start = 4.dp),
            color = c.text.copy(alpha = 0.66f),
            style = ts(14, 400, 20),
        )
    }
}

/**
 * Single-line text field of fixed 58 dp height with an optional trailing slot. The hint is drawn
 * under the field in the same Box, which makes it work as a placeholder.
 */
@Composable
private fun GlassInput(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    password: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = G.c
    Row(
        Modifier.fillMaxWidth().height(58.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(c.input)
            .border(1.dp, c.inputBorder, RoundedCornerShape(18.dp))
            .padding(start = 18.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) {
            // Shown only while value is empty, so it disappears on the first typed character and
            // returns when the field is cleared.
            if (value.isEmpty()) Text(hint, color = c.text.copy(alpha = 0.5f), style = ts(17, 400))
            // PasswordVisualTransformation masks only what is displayed. onValueChange still
            // receives the real text.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = ts(17, 400).copy(color = c.text),
                cursorBrush = SolidColor(Brand.Indigo),
                visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // With a trailing element there is an 8 dp gap before it. Without one, a 12 dp spacer adds
        // to the 6 dp end padding so the text does not run to the edge.
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        } else {
            Spacer(Modifier.width(12.dp))
        }
    }
}

// Version name read from the PackageManager; empty when unavailable.
fun appVersion(ctx: Context): String = try {
    // The trailing ?: "" covers the whole try expression. A thrown error becomes null, a null
    // versionName stays null, and both come out as "".
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
} catch (t: Throwable) { null } ?: ""
