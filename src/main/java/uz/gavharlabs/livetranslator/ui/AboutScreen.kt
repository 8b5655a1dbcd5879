/*
 * Draws the About page over the glass blob background as one scrolling column. It holds a header
 * with a back action and a centred block with logo, name, an optional version pill and the
 * description, followed by three section cards: features, supported languages and the developer
 * credit. Texts come from tr, the version from appVersion on the current context and the language
 * chips from Lang.ALL.
 */
package uz.gavharlabs.livetranslator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uz.gavharlabs.livetranslator.Lang
import uz.gavharlabs.livetranslator.R
import uz.gavharlabs.livetranslator.tr

/**
 * Each blob gives x, y as its square's top-left corner and then its side, in dp; the first one
 * centres at (50, 90) with radius 190, so part of it spills off the top-left edge.
 */
private val AboutBlobs = listOf(
    Blob(-140f, -100f, 380f, blobViolet),
    Blob(190f, 260f, 360f, blobIndigo),
    Blob(-130f, 640f, 340f, blobCyan),
)

/** About the app: logo, version, what it does, its languages and who made it. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val c = G.c
    val version = appVersion(LocalContext.current)

    // The Box layers the fixed background under the column, so only the content scrolls.
    Box(Modifier.fillMaxSize()) {
        GlassBackground(AboutBlobs)
        // Status bar padding comes before the scroll, so content never sits under the status bar;
        // the bottom and navigation padding lie inside it, so the last card can scroll clear of
        // the navigation bar.
        Column(
            Modifier.fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 40.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            ScreenHeader(tr.aboutApp, onBack)

            // Logo, name, version and the one-paragraph description.
            Column(
                Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                LogoMark(96.dp)
                // The app name is a literal, not a tr string, so it stays the same in every
                // interface language.
                Text("Blabla", color = c.text, style = ts(34, 800, 38, -1f))
                // An unreadable version yields "", and then the pill is left out.
                if (version.isNotBlank()) Pill(tr.versionPill(version), prominent = true)
                Text(
                    tr.aboutDesc, Modifier.padding(horizontal = 8.dp), color = c.muted,
                    style = ts(17, 400, 25), textAlign = TextAlign.Center,
                )
            }

            SectionCard(tr.canDo, R.drawable.g_sparkle) {
                // One row per feature string; the tick's 2 dp top padding lines it up with the
                // first line of wrapped text.
                tr.features.forEach { f ->
                    Row(verticalAlignment = Alignment.Top) {
                        GIcon(R.drawable.g_check, c.accentText, 18.dp, Modifier.padding(top = 2.dp))
                        Spacer(Modifier.width(10.dp))
                        Text(f, color = c.text, style = ts(16, 400, 22))
                    }
                }
            }

            SectionCard(tr.languages, R.drawable.g_globe) {
                LanguagePills()
                Text(tr.poweredBy, color = c.muted, style = ts(15, 400, 21))
            }

            // With no title, the card has no heading row and starts straight with the credit
            // lines.
            SectionCard {
                Text(tr.developer, color = c.faint, style = ts(13, 700, 16, 0.8f))
                Text(tr.developedBy, color = c.text, style = ts(17, 600, 23))
            }
        }
    }
}

/**
 * FlowRow needs the opt-in because it is marked experimental.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LanguagePills() {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips wrap onto new rows as the width runs out, with each language code shown through
        // its label.
        Lang.ALL.forEach { Pill(Lang.label(it)) }
    }
}
