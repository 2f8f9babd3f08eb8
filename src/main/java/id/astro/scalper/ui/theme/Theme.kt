/*
 * Wraps content in a Material 3 theme built from the AstroColors palette. The color scheme and
 * typography are built once at file level. AstroTheme passes them to MaterialTheme, so composables
 * inside read them through MaterialTheme.
 */
package id.astro.scalper.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Only the three body styles are set, and every other Typography style keeps the Material 3
 * default. Each style carries a fixed color, so bodySmall text draws in Muted unless a caller
 * overrides it.
 */
private val AstroTypography = Typography(
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        color = AstroColors.Text
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        color = AstroColors.Text
    ),
    bodySmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 11.sp,
        lineHeight = 15.sp,
        color = AstroColors.Muted
    )
)

/**
 * Roles not named here keep darkColorScheme defaults. onPrimary is black so that text on the gold
 * primary stays readable.
 */
private val AstroColorScheme: ColorScheme = darkColorScheme(
    primary = AstroColors.Gold,
    onPrimary = Color.Black,
    secondary = AstroColors.Green,
    background = AstroColors.Bg,
    onBackground = AstroColors.Text,
    surface = AstroColors.Card,
    onSurface = AstroColors.Text,
    surfaceVariant = AstroColors.CardSoft,
    onSurfaceVariant = AstroColors.Muted,
    error = AstroColors.Red,
    outline = AstroColors.Border
)

@Composable
fun AstroTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AstroColorScheme,
        typography = AstroTypography,
        content = content
    )
}
