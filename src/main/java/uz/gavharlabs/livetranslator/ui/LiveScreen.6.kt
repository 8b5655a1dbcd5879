package uz.gavharlabs.livetranslator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import uz.gavharlabs.livetranslator.Lang
import uz.gavharlabs.livetranslator.R

@Composable
private fun ColumnScope.LangPickerItems(
    selected: String,
    g: Glass,
    onSelect: (String) -> Unit,
    openState: MutableState<Boolean>,
) {
    Lang.ALL.forEach { lang ->
        val isSel = lang == selected
        Row(
            Modifier
                .fillMaxWidth()
                .height(54.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (isSel) g.accentPill else Color.Transparent)
                .clickable {
                    // Close the menu before reporting the choice
                    openState.value = false
                    onSelect(lang)
                }
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 48dp code column keeps every name starting at the same x. The name row
            // fills the rest.
            Text(Lang.code(lang), style = ts(18, 800), color = if (isSel) g.accentText else g.text, modifier = Modifier.width(48.dp))
            Text(Lang.name(lang), style = ts(18, if (isSel) 600 else 500), color = if (isSel) g.accentText else g.text, modifier = Modifier.weight(1f))
            if (isSel) GIcon(R.drawable.g_check, if (g.dark) g.accentText else Color(0xFF4F3FE0), 20.dp)
        }
    }
}

@Composable
private fun Waveform(seq: List<Float>, active: Boolean) {
    val g = G.c
    Row(
        modifier = Modifier.fillMaxWidth().height(30.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        seq.forEachIndexed { i, v ->
            val h = if (active) 4.dp + 26.dp * v else 4.dp
            // Active bars fade in from left (0.35) to right (1.0)
            val a = 0.35f + (i.toFloat() * 0.65f / (seq.size - 1))
            Box(
                Modifier
                    .weight(1f)
                    .height(h)
                    .clip(RoundedCornerShape(3.dp))
                    .then(if (active) Modifier.alpha(a).background(Brand.bar) else Modifier.background(g.text.copy(alpha = 0.22f)))
            )
        }
    }
}
