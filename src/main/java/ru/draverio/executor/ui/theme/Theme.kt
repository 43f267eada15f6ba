/*
 * Defines the dark brand palette and maps it onto a Material 3 color scheme. It also wraps content
 * in a theme whose layout direction follows the current app language. DraverioTheme provides
 * LocalLayoutDirection outside MaterialTheme, so every composable inside lays out right-to-left
 * whenever appLang().rtl is true.
 */
package ru.draverio.executor.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import ru.draverio.executor.core.appLang

val BrandViolet = Color(0xFF8B5CF6) // brand accent
val BrandVioletDark = Color(0xFF6D28D9)
val BrandBg = Color(0xFF0B1020) // page background
val BrandSurface = Color(0xFF151A2E)
val BrandSurface2 = Color(0xFF1D2440)
val BrandOutline = Color(0xFF2E3A5E)
val BrandText = Color(0xFFEDE9FE)
val BrandMuted = Color(0xFF9BA3C7)
/**
 * BrandOk and BrandWarn have no slot in the Material scheme below, so code reaches them through
 * these constants directly.
 */
val BrandOk = Color(0xFF34D399)
val BrandWarn = Color(0xFFFBBF24)
val BrandErr = Color(0xFFF87171)

/**
 * Only a dark scheme is built, so the theme looks the same whatever the system's light or dark
 * setting.
 */
private val Scheme =
    darkColorScheme(
        primary = BrandViolet,
        onPrimary = Color.White,
        primaryContainer = BrandVioletDark,
        onPrimaryContainer = Color.White,
        secondary = Color(0xFF60A5FA),
        onSecondary = BrandBg,
        background = BrandBg,
        onBackground = BrandText,
        surface = BrandSurface,
        onSurface = BrandText,
        surfaceVariant = BrandSurface2,
        onSurfaceVariant = BrandMuted,
        error = BrandErr,
        onError = Color(0xFF1A0505),
        outline = BrandOutline,
    )

@Composable
fun DraverioTheme(content: @Composable () -> Unit) =
    CompositionLocalProvider(
        LocalLayoutDirection provides
            if (appLang().rtl) {
                LayoutDirection.Rtl
            } else {
                LayoutDirection.Ltr
            },
    ) {
        MaterialTheme(colorScheme = Scheme, content = content)
    }
