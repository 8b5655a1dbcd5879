package uz.gavharlabs.livetranslator.ui

import androidx.compose.ui.graphics.Color

/** Fon doirasi: joylashuvi (x, y), o'lchami va rangi. */
data class Blob(val x: Float, val y: Float, val size: Float, val color: Color)
