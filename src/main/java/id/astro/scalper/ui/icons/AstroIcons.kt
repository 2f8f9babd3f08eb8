/*
 * Each icon is built once, on first access, through the shared helper. The helper fills a single
 * path with one solid colour on a grid where viewport and size are both 24, so path coordinates
 * map one to one onto dp.
 */
package id.astro.scalper.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import id.astro.scalper.ui.theme.AstroColors

/** Placeholder vector icons: one plain solid shape each (24×24 viewport). */
object AstroIcons {
    /** A ring, standing in for a gear. */
    val gear: ImageVector by lazy {
        icon("gear") {
            // Two half-circle arcs trace a full circle of radius 10 around (12, 12).
            moveTo(12f, 2f); arcToRelative(10f, 10f, 0f, true, true, 0f, 20f); arcToRelative(10f, 10f, 0f, true, true, 0f, -20f); close()
            // The inner circle of radius 4 is swept the opposite way. Under the default non-zero
            // fill rule, that opposite winding leaves it unfilled, forming the hole.
            moveTo(12f, 8f); arcToRelative(4f, 4f, 0f, true, false, 0f, 8f); arcToRelative(4f, 4f, 0f, true, false, 0f, -8f); close()
        }
    }

    /** A right-pointing triangle. */
    val chevronRight: ImageVector by lazy {
        icon("chevronRight") { moveTo(8f, 5f); lineTo(17f, 12f); lineTo(8f, 19f); close() }
    }

    /** One green candle with its wick; drawn untinted. */
    val candleChart: ImageVector by lazy {
        icon("candleChart", AstroColors.Green) {
            // The outline runs round one shape: the body spans x 7 to 17 and y 6 to 18, and the
            // wick spans x 11 to 13 over the full height.
            moveTo(11f, 2f); lineTo(13f, 2f); lineTo(13f, 6f); lineTo(17f, 6f); lineTo(17f, 18f); lineTo(13f, 18f)
            lineTo(13f, 22f); lineTo(11f, 22f); lineTo(11f, 18f); lineTo(7f, 18f); lineTo(7f, 6f); lineTo(11f, 6f); close()
        }
    }

    private fun icon(name: String, color: Color = Color.Black, body: PathBuilder.() -> Unit) =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(color), pathBuilder = body).build()
}
