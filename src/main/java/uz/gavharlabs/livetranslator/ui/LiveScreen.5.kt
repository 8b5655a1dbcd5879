package uz.gavharlabs.livetranslator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import uz.gavharlabs.livetranslator.Lang
import uz.gavharlabs.livetranslator.R

// Swap counter of the language pair bar; every swap bumps it by one.
private fun pairCount(state: MutableIntState): Int = state.intValue

// Source picked: choosing the current target swaps the pair instead.
fun onSourcePicked(target: String, onChange: (String, String) -> Unit, source: String, state: MutableIntState, picked: String) {
    // Picking the current target swaps the pair, and only this path bumps the counter. Picking the
    // current source still calls onChange with the unchanged pair.
    if (picked == target) {
        setPairCount(state, pairCount(state) + 1)
        onChange(target, source)
    } else {
        onChange(picked, target)
    }
}

// Swap button: counts the swap and reports the flipped pair.
fun onPairSwapped(onChange: (String, String) -> Unit, first: String, second: String, state: MutableIntState) {
    // The counter is bumped before onChange runs, so the callback already sees the new count. The
    // caller must pass first and second already flipped.
    setPairCount(state, pairCount(state) + 1)
    onChange(first, second)
}

// Target picked: choosing the current source swaps the pair instead.
fun onTargetPicked(source: String, onChange: (String, String) -> Unit, target: String, state: MutableIntState, picked: String) {
    // Mirrors onSourcePicked: picking the current source swaps the pair rather than setting both
    // sides to the same language.
    if (picked == source) {
        setPairCount(state, pairCount(state) + 1)
        onChange(target, source)
    } else {
        onChange(source, picked)
    }
}

@Composable
private fun LangPicker(lang: String, enabled: Boolean, clickLabel: String, onSelect: (String) -> Unit) {
    val g = G.c
    // The MutableState is kept apart from the delegated var so the same state object can be handed
    // to the menu content below.
    val openState = remember { mutableStateOf(false) }
    var open by openState

    // Rest = transparent; expanded = a faint glass wash (`g.pill`) so the open dropdown's anchor
    // reads "active".
    Box {
        // With enabled false the row ignores clicks, so the menu cannot open.
        Row(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(if (open) g.pill else Color.Transparent)
                .clickable(
                    enabled = enabled,
                    onClickLabel = clickLabel,
                    role = Role.DropdownList,
                ) { open = true }
                .padding(start = 16.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text(Lang.code(lang), color = g.text, style = ts(18, 800))
            Text(Lang.name(lang), color = g.text.copy(alpha = .7f), style = ts(15, 500))
            GIcon(
                if (open) R.drawable.g_chev_up else R.drawable.g_chev_down,
                g.text.copy(alpha = .7f),
                16.dp,
            )
        }
        // Opaque theme-matched card: offset under the row, 26dp corners, fixed 222dp width.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.width(222.dp).padding(horizontal = 8.dp),
            offset = DpOffset(0.dp, 8.dp),
            shape = RoundedCornerShape(26.dp),
            containerColor = if (g.dark) Color(0xFF1C1A30) else Color(0xFFFCFCFF),
            tonalElevation = 0.dp,
            shadowElevation = 16.dp,
        ) {
            // Passing openState lets the content work on the same open flag that drives the
            // chevron, the background wash and the menu's expanded state.
            langPickerMenuContent(lang, g, onSelect, openState)
        }
    }
}
