package uz.gavharlabs.livetranslator.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import uz.gavharlabs.livetranslator.Phase
import uz.gavharlabs.livetranslator.R
import uz.gavharlabs.livetranslator.tr

// Draws the pulsing record rings, the round button and its icon or progress indicator.
@Composable
private fun RecordButton(phase: Phase, onClick: () -> Unit) {
    val recording = phase == Phase.RECORDING
    // Either of these phases disables the click, shows the spinner and draws no halo.
    val busy = phase == Phase.FINISHING || phase == Phase.SUMMARIZING
    // All three animations keep running in every phase; each branch only reads the values it
    // needs.
    val rt = rememberInfiniteTransition("rec")
    val tPulse by rt.animateFloat(0f, 1f,
        infiniteRepeatable(tween(1800, easing = LinearOutSlowInEasing)), label = "h1")
    // Starts 900 ms into the 1800 ms cycle, half a period, so one ring is always midway while the
    // other restarts, giving an even ripple.
    val tPulse2 by rt.animateFloat(0f, 1f,
        infiniteRepeatable(tween(1800, easing = LinearOutSlowInEasing),
            initialStartOffset = StartOffset(900)), label = "h2")
    val tBreathe by rt.animateFloat(0f, 1f,
        infiniteRepeatable(tween(1500, easing = FastOutSlowInEasing),
            RepeatMode.Reverse), label = "br")

    Box(Modifier.size(104.dp), contentAlignment = Alignment.Center) {
        if (recording) {
            // Each ring grows from 1x to 1.6x (76 dp to about 122 dp) while fading from 0.55 alpha
            // to 0. At t = 0.5 it is 1.3x at 0.275 alpha.
            listOf(tPulse, tPulse2).forEach { t ->
                Box(
                    Modifier.size(76.dp).scale(1f + t * 0.6f).alpha(0.55f * (1f - t))
                        .clip(CircleShape).background(Color(0x73FF5A5F))
                )
            }
        } else if (!busy) {
            // Idle halo: scale goes from 1 to 1.12 while alpha falls from 0.35 to 0.18, then
            // reverses, every 1500 ms.
            Box(
                Modifier.size(96.dp).scale(1f + tBreathe * 0.12f)
                    .alpha(0.35f - tBreathe * 0.17f)
                    .clip(CircleShape).background(Brand.accent)
            )
        }
        val shadowCol = if (recording) Color(0xFFEF4444) else Brand.indigo
        Box(
            Modifier.size(78.dp)
                .shadow(16.dp, CircleShape, spotColor = shadowCol, ambientColor = shadowCol)
                .clip(CircleShape)
                .background(if (recording) Brand.record else Brand.accent)
                .clickable(
                    enabled = !busy,
                    role = Role.Button,
                    onClickLabel = if (recording) tr.stopRecording else tr.startRecording,
                    onClick = onClick
                ),
            contentAlignment = Alignment.Center
        ) {
            when {
                busy -> CircularProgressIndicator(
                    Modifier.size(30.dp), color = Color.White, strokeWidth = 3.dp
                )

                // While recording the icon is a white square.
                recording -> Box(
                    Modifier.size(26.dp).clip(RoundedCornerShape(8.dp)).background(Color.White)
                )

                else -> GIcon(R.drawable.g_mic, Color.White, 34.dp, description = tr.startRecording)
            }
        }
    }
}
