package uz.gavharlabs.livetranslator.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import uz.gavharlabs.livetranslator.R
import uz.gavharlabs.livetranslator.tr

/**
 * Taking State rather than Float means alpha.value is read here, so a changing alpha recomposes
 * only this dot and not its caller.
 */
@Composable
private fun TranscriptDot(alpha: State<Float>) {
    Box(Modifier.alpha(alpha.value)) {
        Dot(Color(0xFFFF5A5F), size = 8.dp)
    }
}

// ─── Language pair bar (top) ────────────────────────────────────────────────────────────────────

/**
 * The language-pair bar at the top: a source picker, a circular swap button, and a target picker.
 *
 * Picks and swaps are applied through [onChange].
 */
@Composable
private fun LangPairBar(
    source: String,
    target: String,
    enabled: Boolean,
    onChange: (String, String) -> Unit,
) {
    val g = G.c
    // The swap icon turns 180° per step of this counter.
    val swapTurn = remember { mutableIntStateOf(0) }
    // The target angle grows by 180° per counter step and never wraps, so each turn keeps rotating
    // the same way over 380 ms. For example, at a count of 3 the icon animates from 360° to 540°
    // instead of snapping back to 0°.
    val swapAngle by animateFloatAsState(
        targetValue = swapTurn.intValue * 180f,
        animationSpec = tween(380),
        label = "swap",
    )
    // When disabled, the whole capsule, pickers included, is dimmed to 60% opacity.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Capsule glass.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier
                .glass(RoundedCornerShape(50), g.fill, g.edgeTop, g.edgeBottom)
                .padding(5.dp)
                .alpha(if (enabled) 1f else 0.6f),
        ) {
            // Remembering the lambda keeps its identity stable across recompositions until source,
            // target or onChange changes. swapTurn is not a key because it is the same remembered
            // state object every time.
            LangPicker(
                selected = source,
                enabled = enabled,
                label = tr.speechLanguage,
                onSelect = remember(target, onChange, source) {
                    { picked -> onSourceLanguagePicked(target, onChange, source, swapTurn, picked) }
                },
            )
            // Circular swap button between the two pickers.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .shadow(elevation = 8.dp, shape = CircleShape, ambientColor = Brand.indigo, spotColor = Brand.indigo)
                    .clip(CircleShape)
                    .background(Brand.accent)
                    .clickable(
                        enabled = enabled,
                        role = Role.Button,
                        onClickLabel = tr.swapLanguages,
                        onClick = remember(onChange, target, source) {
                            { onSwapClicked(onChange, target, source, swapTurn) }
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Only the icon rotates, so the button's clip and shadow stay still.
                GIcon(
                    id = R.drawable.g_swap,
                    tint = Color.White,
                    size = 22.dp,
                    modifier = Modifier.rotate(swapAngle),
                    contentDescription = tr.swapLanguages,
                )
            }
            LangPicker(
                selected = target,
                enabled = enabled,
                label = tr.translationLanguage,
                onSelect = remember(onChange, source, target) {
                    { picked -> onTargetLanguagePicked(source, onChange, target, swapTurn, picked) }
                },
            )
        }
    }
}
