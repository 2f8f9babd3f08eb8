/*
 * Defines the app's fixed dark palette as one object of Color values, which the theme and the
 * screens read. Ten of the colors also have lower-case aliases. These aliases are getters that
 * return the matching upper-case value, so both names always give the same color.
 */
package id.astro.scalper.ui.theme

import androidx.compose.ui.graphics.Color

object AstroColors {
    /**
     * Values are 0xAARRGGBB, so the leading FF makes every palette entry fully opaque.
     */
    val Bg = Color(0xFF03040A)
    val BgDeep = Color(0xFF06080D)
    val Card = Color(0xFF16191D)
    val CardSoft = Color(0xFF1B1F25)
    val Input = Color(0xFF12161B)
    val InputDeep = Color(0xFF0E1116)
    val Border = Color(0xFF343B45)
    val BorderSoft = Color(0xFF272D35)
    val Text = Color(0xFFE6E9EE)
    val TextStrong = Color(0xFFF4F6F9)
    val Muted = Color(0xFF8B939E)
    val MutedDim = Color(0xFF69727D)
    val Green = Color(0xFF3DDC97)
    val GreenSoft = Color(0xFF1C3A2E)
    val Red = Color(0xFFFF5C69)
    val Gold = Color(0xFFF5B544)
    val GoldSoft = Color(0xFF312817)
    val GoldBorder = Color(0xFFB28638)
    val Cyan = Color(0xFF00E5FF)
    val CyanDim = Color(0xFF3F8FA8)
    val Blue = Color(0xFF3B82F6)
    val Purple = Color(0xFFC13BFF)
    val NavBg = Color(0xFF06090F)
    val Shadow = Color(0xFF000000)

    // The screens name the same palette in lower case.
    @get:JvmName("textLower") val text get() = Text
    /**
     * Each JvmName renames an alias getter, because otherwise text and Text would both compile to
     * getText and clash on the JVM.
     */
    @get:JvmName("textStrongLower") val textStrong get() = TextStrong
    @get:JvmName("mutedLower") val muted get() = Muted
    @get:JvmName("mutedDimLower") val mutedDim get() = MutedDim
    @get:JvmName("greenLower") val green get() = Green
    @get:JvmName("redLower") val red get() = Red
    @get:JvmName("goldLower") val gold get() = Gold
    @get:JvmName("blueLower") val blue get() = Blue
    @get:JvmName("borderLower") val border get() = Border
    @get:JvmName("cardLower") val card get() = Card
}
