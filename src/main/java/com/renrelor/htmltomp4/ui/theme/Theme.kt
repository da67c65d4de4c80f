/*
 * Builds a fixed dark palette, gradient brushes and text styles, and wraps content in a Material 3
 * theme that uses them. HtmlToMp4Theme also sets the host window to draw edge-to-edge with light
 * status bar icons. glassCard combines the two translucent white brushes into a rounded, outlined
 * panel.
 */
package com.renrelor.htmltomp4.ui.theme

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

val PrimaryPurple = Color(0xFF6200EE)
val PrimaryPurpleVariant = Color(0xFF9A4DFF)
val SecondaryTeal = Color(0xFF03DAC6)
val BackgroundDark = Color(0xFF0E0E12)
val SurfaceDark = Color(0xFF1A1A22)
/**
 * Alpha 0x33 is 51 of 255, so this is about 20 percent opaque white.
 */
val SurfaceGlass = Color(0x33FFFFFF)
val ErrorRed = Color(0xFFCF6679)
val OnDarkText = Color(0xFFEDEDF2)
val OnDarkTextMuted = Color(0xFFA6A6B3)

val AppGradient = Brush.linearGradient(
    colors = listOf(PrimaryPurple, PrimaryPurpleVariant, SecondaryTeal)
)

/**
 * The border fades from 28 percent to 2 percent white along the default linear gradient direction,
 * from top-left to bottom-right.
 */
val GlassBorderBrush = Brush.linearGradient(
    colors = listOf(
        Color.White.copy(alpha = 0.28f),
        Color.White.copy(alpha = 0.02f)
    )
)

val GlassFillBrush = Brush.verticalGradient(
    colors = listOf(
        Color.White.copy(alpha = 0.07f),
        Color.White.copy(alpha = 0.025f)
    )
)

/**
 * Roles not named here keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = PrimaryPurple,
    secondary = SecondaryTeal,
    background = BackgroundDark,
    surface = SurfaceDark,
    error = ErrorRed,
    onPrimary = Color.White,
    onSecondary = Color.Black,
    onBackground = OnDarkText,
    onSurface = OnDarkText
)

/**
 * Each style carries its own color, so text using these styles gets these colors unless a caller
 * overrides them; styles not listed fall back to Typography defaults.
 */
val AppTypography = Typography(
    headlineMedium = TextStyle(
        color = OnDarkText,
        fontWeight = FontWeight.Bold,
        fontSize = 26.sp,
        letterSpacing = 0.2.sp
    ),
    titleLarge = TextStyle(
        color = OnDarkText,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp
    ),
    bodyMedium = TextStyle(
        color = OnDarkTextMuted,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 19.sp
    ),
    labelLarge = TextStyle(
        color = OnDarkText,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium
    )
)

/**
 * The clip comes before the background so the fill stays inside the rounded corners, and the
 * border reuses the same shape so its outline matches; the default 24 gives 24.dp corners.
 */
fun Modifier.glassCard(cornerRadius: Int = 24): Modifier = this
    .clip(RoundedCornerShape(cornerRadius.dp))
    .background(GlassFillBrush)
    .border(1.dp, GlassBorderBrush, RoundedCornerShape(cornerRadius.dp))

@Composable
fun HtmlToMp4Theme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // isInEditMode is true in layout previews, where there is no Activity window to change.
    if (!view.isInEditMode) {
        // Draw edge-to-edge with light status bar icons over the dark theme
        SideEffect {
            // as? yields null when the context is not an Activity, and then nothing is changed.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                // Passing false lets content draw under the system bars, so screens must handle
                // insets themselves.
                WindowCompat.setDecorFitsSystemWindows(window, false)
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars =
                    false
            }
        }
    }
    MaterialTheme(
        colorScheme = DarkColors,
        typography = AppTypography,
        content = content
    )
}
