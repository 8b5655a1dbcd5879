/*
 * Sets up the app's look: a variable Onest font family, a light and a dark Glass palette, and a
 * composition local that carries the active palette down the tree. AppTheme picks a palette from
 * the system dark-mode setting and builds a matching Material color scheme from it. It then
 * provides that palette through LocalGlass, along with Onest-based typography, to everything in
 * content. ts builds one-off text styles in the same family for code that doesn't go through
 * Material typography.
 */
package uz.gavharlabs.livetranslator.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import uz.gavharlabs.livetranslator.R

/**
 * All five weights point at one font resource, and each sets the weight variation axis to its own
 * value, so every FontWeight draws from that single file at the matching axis position.
 */
@OptIn(ExperimentalTextApi::class)
val Onest = FontFamily(
    listOf(400, 500, 600, 700, 800).map { w ->
        Font(R.font.onest, weight = FontWeight(w),
            variationSettings = FontVariation.Settings(FontVariation.weight(w)))
    }
)

/**
 * Arguments are positional, so their order must follow Glass's parameter order; AppTheme reads bg,
 * text and muted from whichever palette is active.
 */
val LightGlass = Glass(
    false,
    Color(0xFFEEF0FA),
    Color(0xFF15132B),
    Color(0xB815132B),
    Color(0x9915132B),
    Color(0x8CFFFFFF),
    Color(0xE6FFFFFF),
    Color(0xF2FFFFFF),
    Color(0x99FFFFFF),
    Color(0xBFFFFFFF),
    Color(0xFF3E2FC4),
    Color(0x215B4BF5),
    Color(0xCCFFFFFF),
    Color(0x2415132B),
    Color(0x1A15132B),
    1f,
)

/**
 * Same argument order as LightGlass; the leading flag is true here and false there.
 */
val DarkGlass = Glass(
    true,
    Color(0xFF0E0D1C),
    Color(0xFFF3F2FB),
    Color(0xB8F3F2FB),
    Color(0x8CF3F2FB),
    Color(0x14FFFFFF),
    Color(0xF21C1A30),
    Color(0x33FFFFFF),
    Color(0x0DFFFFFF),
    Color(0x1AFFFFFF),
    Color(0xFFBDB3FF),
    Color(0x2E8B7CFF),
    Color(0x0FFFFFFF),
    Color(0x26FFFFFF),
    Color(0x1AFFFFFF),
    0.42f,
)

/**
 * Code that reads this outside AppTheme gets LightGlass. Because it is static, changing the
 * provided value recomposes all of content, not only the readers.
 */
val LocalGlass: ProvidableCompositionLocal<Glass> = staticCompositionLocalOf { LightGlass }

// Default Material typography with every style switched to the Onest family.
private fun Typography.withOnest() = Typography(
    displayLarge = displayLarge.copy(fontFamily = Onest), displayMedium = displayMedium.copy(fontFamily = Onest),
    displaySmall = displaySmall.copy(fontFamily = Onest), headlineLarge = headlineLarge.copy(fontFamily = Onest),
    headlineMedium = headlineMedium.copy(fontFamily = Onest), headlineSmall = headlineSmall.copy(fontFamily = Onest),
    titleLarge = titleLarge.copy(fontFamily = Onest), titleMedium = titleMedium.copy(fontFamily = Onest),
    titleSmall = titleSmall.copy(fontFamily = Onest), bodyLarge = bodyLarge.copy(fontFamily = Onest),
    bodyMedium = bodyMedium.copy(fontFamily = Onest), bodySmall = bodySmall.copy(fontFamily = Onest),
    labelLarge = labelLarge.copy(fontFamily = Onest), labelMedium = labelMedium.copy(fontFamily = Onest),
    labelSmall = labelSmall.copy(fontFamily = Onest),
)

/**
 * With no line given, line height is size times 1.35 truncated to an Int, so ts(16) gets 21.6 cut
 * to 21 sp.
 */
fun ts(size: Int, weight: Int = 400, line: Int? = null, spacing: Float = 0f) = TextStyle(
    fontFamily = Onest, fontWeight = FontWeight(weight), fontSize = size.sp,
    letterSpacing = spacing.sp, lineHeight = (line ?: (size * 1.35f).toInt()).sp,
)

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // This is read during composition, so a change in system dark mode recomposes and swaps both
    // palette and scheme.
    val dark = isSystemInDarkTheme()
    val g = if (dark) DarkGlass else LightGlass
    // Background, surface, text and muted roles come from g, so Material components and
    // Glass-styled components show the same colors; the other roles are fixed per mode.
    val scheme = if (dark) darkColorScheme(
        primary = Color(0xFF8B7CFF), onPrimary = Color.White,
        background = g.bg, onBackground = g.text, surface = g.bg, onSurface = g.text,
        onSurfaceVariant = g.muted, error = Color(0xFFFF6B6B),
        errorContainer = Color(0x33FF5A5F), onErrorContainer = Color(0xFFFFD9D9),
        surfaceContainer = Color(0xFF1C1A30), surfaceContainerHigh = Color(0xFF221F38),
    ) else lightColorScheme(
        primary = Brand.Indigo, onPrimary = Color.White,
        background = g.bg, onBackground = g.text, surface = g.bg, onSurface = g.text,
        onSurfaceVariant = g.muted, error = Color(0xFFD93636),
        errorContainer = Color(0xFFFDE7E7), onErrorContainer = Color(0xFF5A1010),
        surfaceContainer = Color.White, surfaceContainerHigh = Color.White,
    )
    CompositionLocalProvider(LocalGlass provides g) {
        MaterialTheme(colorScheme = scheme, typography = Typography().withOnest(), content = content)
    }
}
