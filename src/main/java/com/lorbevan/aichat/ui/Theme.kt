/*
 * Sets up one fixed light Material 3 look for the app and applies it through TouhouTheme. The
 * public colors feed LightColors (WinBlue, WinTextDark and WinTextGray are reused there), so
 * changing one of them changes both direct uses and the theme roles built from it. WinShapes and
 * AppTypography are combined with LightColors in a single MaterialTheme call. No dark scheme is
 * defined, so the same colors apply in every system mode.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorbevan.aichat.R

val WinBlue: Color = Color(0xFF2AABEE)
val WinLightGray: Color = Color(0xFFF3F3F3)
val WinSurface: Color = Color(0xFFFFFFFF)
val WinTextDark: Color = Color(0xFF1A1A1A)
val WinTextGray: Color = Color(0xFF8A8A8A)

val GlassWhite: Color = Color(0xFFFFFFFF)
val GlassWhiteSoft: Color = Color(0xFFEFF3F6)
/**
 * Aliases WinBlue, so it follows any change made to WinBlue.
 */
val GlassBlue: Color = WinBlue
val WallpaperScrim: Color = Color(0x26FFFFFF)

/**
 * Roles not passed here keep lightColorScheme's own default values; primary and secondary are both
 * WinBlue.
 */
private val LightColors = lightColorScheme(
    primary = WinBlue, onPrimary = Color.White,
    primaryContainer = Color(0xFFD7EFFC), onPrimaryContainer = Color(0xFF004C6D),
    secondary = WinBlue, onSecondary = Color.White,
    secondaryContainer = Color(0xFFE1F4FF), onSecondaryContainer = Color(0xFF004C6D),
    background = Color.White, onBackground = WinTextDark,
    surface = Color.White, onSurface = WinTextDark,
    surfaceVariant = Color(0xFFE5E5E5), onSurfaceVariant = WinTextGray,
    error = Color(0xFFC42B1C), onError = Color.White,
    outline = WinTextGray,
)

/**
 * Corner radii grow by 2dp per step from small upward, starting at 4dp for extraSmall and reaching
 * 12dp for extraLarge.
 */
private val WinShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(10.dp),
    extraLarge = RoundedCornerShape(12.dp),
)

/**
 * Only a Normal-weight face is registered, so every weight requested with this family is matched
 * against that single face.
 */
val AppFontFamily: FontFamily = FontFamily(
    Font(R.font.msyh, weight = FontWeight.Normal)
)

/**
 * Each style sets only size, family and weight, so line height, letter spacing and other
 * properties take plain TextStyle defaults rather than Material's preset values.
 */
private val AppTypography = Typography(
    displayLarge = TextStyle(fontSize = 57.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    displayMedium = TextStyle(fontSize = 45.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    displaySmall = TextStyle(fontSize = 36.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    headlineLarge = TextStyle(fontSize = 32.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    headlineMedium = TextStyle(fontSize = 28.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    headlineSmall = TextStyle(fontSize = 24.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    titleLarge = TextStyle(fontSize = 22.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    titleMedium = TextStyle(fontSize = 16.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    titleSmall = TextStyle(fontSize = 14.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    bodyLarge = TextStyle(fontSize = 16.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    bodyMedium = TextStyle(fontSize = 14.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    bodySmall = TextStyle(fontSize = 12.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    labelLarge = TextStyle(fontSize = 14.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    labelMedium = TextStyle(fontSize = 12.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
    labelSmall = TextStyle(fontSize = 11.sp, fontFamily = AppFontFamily, fontWeight = FontWeight.Normal),
)

/**
 * Only composables placed inside content see these colors, shapes and fonts through MaterialTheme;
 * anything outside gets the library defaults.
 */
@Composable
fun TouhouTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = AppTypography,
        shapes = WinShapes,
        content = content
    )
}
