/*
 * Builds the app's opening screen: a glass background over colored blobs, a bobbing logo inside a
 * breathing aura, a title and tagline, a language picker, a card of three features and a start
 * button. One infinite transition drives both the logo's lift and the aura's glow. A single show
 * flag turns true right after the first composition, and appear uses it to fade and slide each
 * content block in, with a longer delay for each higher index. Feature draws one row of the card,
 * and tapping the button only calls onStart.
 */
package uz.gavharlabs.livetranslator.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uz.gavharlabs.livetranslator.R
import uz.gavharlabs.livetranslator.tr

/**
 * Four blobs for GlassBackground, held at file level so the list is built once instead of on every
 * recomposition.
 */
private val SplashBlobs = listOf(
    Blob(-150f, -120f, 420f, Color(0xF2818CF8)), Blob(160f, 40f, 380f, blobRose),
    Blob(150f, 430f, 400f, Color(0xCCD88CFA)), Blob(-170f, 560f, 400f, blobCyan)
)

@Composable
fun SplashScreen(onStart: () -> Unit) {
    val c = G.c
    val pulse = rememberInfiniteTransition("splash")
    // Goes from 0 to 1 in 2000 ms and then back, so one full up-and-down cycle of the logo takes 4
    // s.
    val lift by pulse.animateFloat(0f, 1f, infiniteRepeatable(tween(2000, easing = FastOutSlowInEasing), RepeatMode.Reverse), "f")
    // Uses the same transition and timing as lift, so the aura swells in step with the logo's
    // rise.
    val glow by pulse.animateFloat(0f, 1f, infiniteRepeatable(tween(2000, easing = FastOutSlowInEasing), RepeatMode.Reverse), "g")
    // Starts false, and LaunchedEffect(Unit) sets it true once after the first frame; starting
    // true would skip the entrance animations, and the Unit key keeps it from running again on
    // recomposition.
    val show = remember { mutableStateOf(false) }.also { s -> LaunchedEffect(Unit) { s.value = true } }

    Box(Modifier.fillMaxSize()) {
        GlassBackground(SplashBlobs)
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Shares the free height with the 1f spacer below: 0.35 / 1.35 ≈ 26% of it sits above
            // the logo and about 74% above the button.
            Spacer(Modifier.weight(0.35f))

            // Logo in a soft aura glow
            Box(Modifier.size(200.dp, 170.dp), contentAlignment = Alignment.Center) {
                // Aura ring: at glow = 0 it draws at scale 1 and alpha 0.55; at glow = 1 it draws
                // at scale 1.08 and alpha 0.90.
                Box(
                    Modifier.size(160.dp).scale(1f + glow * 0.08f).alpha(0.55f + glow * 0.35f)
                        .clip(CircleShape).background(
                            Brush.radialGradient(0f to Color(0x8CA855F7), 0.7f to Color.Transparent)
                        )
                )
                // Frosted disc behind the logo, filled more opaquely in the light theme so it
                // stays visible.
                Box(
                    Modifier.size(140.dp).glass(
                        CircleShape,
                        fill = if (c.dark) Color.White.copy(0.08f) else Color.White.copy(0.35f),
                        edgeTop = c.edgeTop, edgeBottom = c.edgeBottom
                    )
                )
                // Lifts the logo by up to 8 dp as lift goes to 1, and does it inside graphicsLayer
                // so the bob changes only drawing, not layout.
                LogoMark(112.dp, Modifier.graphicsLayer { translationY = -8.dp.toPx() * lift })
            }

            // appear indices run from 0 to 4 down the column, giving start delays of 0, 100, 200,
            // 300 and 400 ms.
            Text(
                "Blabla", Modifier.appear(show, 0).padding(top = 14.dp),
                color = c.text, style = ts(54, 800, 56, -1.8f)
            )
            Text(
                tr.tagline, Modifier.appear(show, 1).padding(top = 12.dp).widthIn(max = 300.dp),
                color = c.muted, style = ts(20, 500, 28), textAlign = TextAlign.Center
            )

            // Language selector
            Column(Modifier.appear(show, 2).padding(top = 20.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    tr.appLanguage, Modifier.padding(bottom = 8.dp), color = c.text.copy(0.66f),
                    style = ts(14, 700, 18, 0.6f)
                )
                LanguageSelector()
            }

            // Feature glass card
            Column(
                Modifier.appear(show, 3).padding(top = 24.dp).fillMaxWidth()
                    .glassCard(30.dp).padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Feature(R.drawable.g_mic, Brush.linearGradient(listOf(Brand.LogoA, Brand.Violet)), tr.f1Title, tr.f1Text)
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
                Feature(R.drawable.g_headphones, Brush.linearGradient(listOf(Brand.Violet, Brand.Pink)), tr.f2Title, tr.f2Text)
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
                Feature(R.drawable.g_sparkle, Brush.linearGradient(listOf(Color(0xFF0EA5E9), Brand.LogoA)), tr.f3Title, tr.f3Text)
            }

            // Takes the rest of the free height so the button and credit line sit at the bottom.
            Spacer(Modifier.weight(1f))

            GradientButton(
                tr.start, onStart, Modifier.appear(show, 4).fillMaxWidth(),
                height = 62.dp, glowY = 22.dp, iconRes = R.drawable.g_arrow_right,
                textStyle = ts(19, 700)
            )
            // Has no appear, so it shows at once with no entrance animation.
            Text(tr.developedBy, Modifier.padding(top = 16.dp), color = c.faint, style = ts(14, 600))
        }
    }
}

@Composable
private fun Modifier.appear(show: MutableState<Boolean>, index: Int): Modifier {
    // Each index waits index × 100 ms and then eases over 700 ms; for example, index 3 starts at
    // 300 ms and finishes at 1000 ms.
    val a = animateFloatAsState(if (show.value) 1f else 0f, tween(700, delayMillis = index * 100, easing = FastOutSlowInEasing), label = "a$index")
    // The offset is in raw pixels, not dp: at a = 0.5 the block is half transparent and drawn 20
    // px below its place.
    return this.graphicsLayer { alpha = a.value; translationY = (1f - a.value) * 40f }
}

@Composable
private fun Feature(icon: Int, brush: Brush, title: String, text: String) {
    val c = G.c
    // Vertical padding of 12 dp on each row sets the spacing around the 1 dp dividers between
    // features.
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        IconTile(icon, 46.dp, 15.dp, brush, 22.dp)
        Spacer(Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            Text(title, color = c.text, style = ts(18, 700))
            // The body text uses the theme text color at 68% opacity, so it reads as weaker than
            // the title above it.
            Text(text, color = c.text.copy(0.68f), style = ts(15, 400, 20))
        }
    }
}
