/*
 * Stand-in for the Miuix theme (top.yukonga.miuix.kmp.theme), which no registry here serves. It
 * holds only the colours the app reads, hands them to material3's MaterialTheme so the stand-in
 * components below draw with them, and exposes them as MiuixTheme.colorScheme.
 */
package top.yukonga.miuix.kmp.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme as materialDark
import androidx.compose.material3.lightColorScheme as materialLight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Holds one light and one dark set of colours. MiuixTheme copies the chosen set over the matching
 * material3 scheme and also provides it as MiuixTheme.colorScheme, which gives the light set
 * outside any MiuixTheme.
 */
data class Colors(
    val primary: Color,
    val onPrimary: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceContainer: Color,
    val onSurfaceVariantSummary: Color,
    val secondaryContainer: Color,
    val tertiaryContainer: Color,
    val error: Color,
    val dark: Boolean,
)

fun lightColorScheme(): Colors = Colors(
    primary = Color(0xFF3482FF),
    onPrimary = Color.White,
    surface = Color(0xFFF7F7F7),
    onSurface = Color.Black,
    surfaceContainer = Color.White,
    onSurfaceVariantSummary = Color(0xFF8C93B0),
    secondaryContainer = Color(0xFFE8E9EE),
    tertiaryContainer = Color(0xFFE6F0FF),
    error = Color(0xFFE94634),
    dark = false,
)

fun darkColorScheme(): Colors = Colors(
    primary = Color(0xFF277AF7),
    onPrimary = Color.White,
    surface = Color.Black,
    onSurface = Color(0xFFF2F2F2),
    surfaceContainer = Color(0xFF242424),
    onSurfaceVariantSummary = Color(0xFF7C7F89),
    secondaryContainer = Color(0xFF3A3A3E),
    tertiaryContainer = Color(0xFF1B2A44),
    error = Color(0xFFF0604F),
    dark = true,
)

private val LocalColors = staticCompositionLocalOf { lightColorScheme() }

object MiuixTheme {
    val colorScheme: Colors
        @Composable get() = LocalColors.current
}

@Composable
fun MiuixTheme(colors: Colors, content: @Composable () -> Unit) {
    val base = if (colors.dark) materialDark() else materialLight()
    MaterialTheme(
        colorScheme = base.copy(
            primary = colors.primary,
            onPrimary = colors.onPrimary,
            surface = colors.surface,
            onSurface = colors.onSurface,
            background = colors.surface,
            onBackground = colors.onSurface,
            surfaceContainer = colors.surfaceContainer,
            onSurfaceVariant = colors.onSurfaceVariantSummary,
            error = colors.error,
        )
    ) {
        CompositionLocalProvider(LocalColors provides colors, content = content)
    }
}
