package uz.gavharlabs.livetranslator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import uz.gavharlabs.livetranslator.R
import uz.gavharlabs.livetranslator.tr

// Round voice toggle: gradient fill while on, glass fill while off.
@Composable
private fun HeadphonesButton(active: Boolean, onClick: () -> Unit) {
    val c = G.c
    // In the active branch, shadow must come before clip, or the clip would cut off the glow
    // around the circle. Clip must come before background so the gradient fills only the circle.
    // The click label names what a tap will do, so it flips with active.
    Box(
        modifier = Modifier
            .size(52.dp)
            .then(
                if (active)
                    Modifier
                        .shadow(10.dp, CircleShape, spotColor = Brand.indigo, ambientColor = Brand.indigo)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(Brand.indigo.copy(alpha = 0.85f), Brand.violet.copy(alpha = 0.85f))
                            )
                        )
                else
                    Modifier.glass(shape = CircleShape, fill = c.fill, edgeTop = c.edgeTop, edgeBottom = c.edgeBottom)
            )
            .clickable(
                role = Role.Switch,
                onClickLabel = if (active) tr.voiceOffAction else tr.voiceOnAction,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // White is used only on the gradient fill; the off state uses the theme text colour on
        // glass.
        GIcon(
            R.drawable.g_headphones,
            tint = if (active) Color.White else c.text,
            size = 24.dp,
            contentDescription = tr.voiceLabel
        )
    }
}
