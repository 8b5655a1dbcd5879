/*
 * Holds fixed brand colors and builds gradient brushes from them, independent of the light/dark
 * Glass palette.
 */
package uz.gavharlabs.livetranslator.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Brend ranglari — rejimga bog'liq emas. */
object Brand {
    val Indigo = Color(0xFF5B4BF5)
    val Violet = Color(0xFFA855F7)
    val LogoA = Color(0xFF6D5DF6)
    val Pink = Color(0xFFEC4899)
    val RedA = Color(0xFFFF5A5F)     // yozuv
    val RedB = Color(0xFFDC2626)
    val Green = Color(0xFF22C55E)

    /**
     * Custom getters build a new Brush on every read instead of caching one.
     */
    val accent get() = Brush.linearGradient(listOf(Indigo, Violet))
    /**
     * Violet sits at the 0.55 stop, so the LogoA-to-Violet span is longer than Violet-to-Pink.
     */
    val logo get() = Brush.linearGradient(0f to LogoA, 0.55f to Violet, 1f to Pink)
    val record get() = Brush.linearGradient(listOf(RedA, RedB))
    val bar get() = Brush.verticalGradient(listOf(Color(0xFF4F3FE0), Color(0xFF8B7CFF)))
    val section get() = Brush.verticalGradient(listOf(Color(0xFF8B7CFF), Color(0xFFC084FC)))
}
