package uz.gavharlabs.livetranslator.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import uz.gavharlabs.livetranslator.Lang

@Composable
private fun TranscriptCard(
    srcLang: String, svc: String, history: List<String>, live: String,
    placeholder: String, listening: Boolean, frame: Boolean, modifier: Modifier = Modifier
) {
    val c = G.c
    val scroll = rememberScrollState()
    // follow the newest text: re-run when a phrase is added or the live
    // line grows by another 16 characters
    LaunchedEffect(history.size, live.length / 16) {
        // The pause gives the new text a frame to lay out, so maxValue already includes it when
        // the scroll starts.
        delay(40)
        scroll.animateScrollTo(scroll.maxValue)
    }
    val blink = rememberInfiniteTransition(label = "blink")
    // Alpha swings between 1 and 0.3 over 600 ms each way, a 1.2 s blink for the recording dot.
    val dim by blink.animateFloat(
        1f, 0.3f,
        infiniteRepeatable(tween(600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "b"
    )

    val bodyStyle = if (frame) ts(28, 600, lineH = 36, ls = -0.3f)
    else ts(19, 400, lineH = 27)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .glassCard(30.dp, tint = if (frame) accentTint() else null)
            .padding(
                start = if (frame) 20.dp else 18.dp, top = 14.dp,
                end = if (frame) 20.dp else 18.dp, bottom = 16.dp
            ),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Pill(
                Lang.label(srcLang),
                prominent = frame,
                leading = if (listening) ({
                    Box(
                        Modifier
                            .padding(end = 4.dp)
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(c.recRed.copy(alpha = dim))
                    )
                }) else null
            )
            Spacer(Modifier.weight(1f))
            Text(
                svc,
                color = if (frame) c.accentText.copy(alpha = 0.85f) else c.faint,
                style = ts(14, 500)
            )
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // A history of only blank phrases still counts as non-empty, so the placeholder does
            // not show.
            if (history.isEmpty() && live.isBlank()) {
                Text(
                    placeholder, color = c.text.copy(alpha = if (frame) 0.6f else 0.68f),
                    style = bodyStyle
                )
            } else {
                // Anchoring to the bottom keeps short text next to the newest line rather than at
                // the top.
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fadeTop(if (frame) 36.dp else 28.dp)
                        .verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(if (frame) 12.dp else 8.dp)
                ) {
                    Spacer(Modifier.height(if (frame) 30.dp else 22.dp))
                    // Blank phrases are skipped but keep their index, so lastIndex still means the
                    // final entry even when that entry is blank.
                    history.forEachIndexed { i, p ->
                        if (p.isNotBlank()) Text(
                            p,
                            color = c.text.copy(
                                alpha = if (i == history.lastIndex && live.isBlank())
                                    if (frame) 1f else 0.92f else 0.6f
                            ),
                            style = bodyStyle
                        )
                    }
                    if (live.isNotBlank()) Text(live, color = c.text.copy(alpha = 0.5f), style = bodyStyle)
                }
            }
        }
    }
}
