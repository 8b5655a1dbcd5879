package uz.gavharlabs.livetranslator.ui

import androidx.compose.ui.graphics.Color

/**
 * Yorug'/qorong'u rejimga moslashuvchi shisha ranglari to'plami.
 * Komponentlar uni `G.c.xxx` ko'rinishida oladi.
 */
data class Glass(
    val dark: Boolean,
    val bg: Color,
    val text: Color,
    val muted: Color,
    val faint: Color,
    val fill: Color,
    val fillStrong: Color,
    val edgeTop: Color,
    val edgeBottom: Color,
    val pill: Color,
    val accentText: Color,
    val accentPill: Color,
    val input: Color,
    val inputBorder: Color,
    val divider: Color,
    val blobAlpha: Float,
)
