package uz.gavharlabs.livetranslator.ui

import androidx.compose.runtime.Composable

/** Joriy Glass tanlagich — `G.c.xxx` ko'rinishida chaqiriladi. */
object G {
    /**
     * Readable only from composable code; returns the nearest provided LocalGlass value.
     */
    val c: Glass
        @Composable get() = LocalGlass.current
}
