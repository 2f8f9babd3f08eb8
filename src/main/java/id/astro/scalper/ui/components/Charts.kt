/*
 * Draws a sparkline: values are min-max scaled into the padded canvas height, spaced evenly across
 * the width, and drawn as a gradient-filled area under a stroked line. The fill is painted first
 * so the line stays on top, and the optional dashed reference line comes last.
 */
package id.astro.scalper.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import id.astro.scalper.ui.theme.AstroColors

/**
 * Sparkline Canvas dengan area-fill gradien dan garis acuan putus-putus
 * opsional (`showReference`/`referenceFraction`).
 *
 * - [values] kosong atau 1 titik: dipad jadi 2 titik flat.
 * - Skala min-max: kalau semua nilai sama (range ~0), garis jatuh di
 *   `flatFraction` dari tinggi area alih-alih error bagi-nol.
 */
@Composable
fun Sparkline(
    values: List<Float>,
    modifier: Modifier = Modifier,
    lineColor: Color = AstroColors.green,
    fillTop: Color = Color(0x553DDC97),
    fillBottom: Color = Color.Transparent,
    showReference: Boolean = false,
    referenceFraction: Float = 0.5f,
    lineWidthDp: Float = 2f,
    flatFraction: Float = 0.5f,
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return@Canvas

        // Ensures at least two points so the x step w / (size - 1) never divides by zero; a single
        // value is replaced by two zeros.
        val pts = when {
            values.size >= 2 -> values
            values.isEmpty() -> listOf(0f, 0f)
            else -> listOf(0f, 0f) // 1 titik → pad flat
        }

        val minV = pts.minOrNull() ?: 0f
        val maxV = pts.maxOrNull() ?: 1f
        val range = maxV - minV
        val flat = range < 1e-4f
        val safeRange = if (flat) maxOf(range, 1e-4f) else range
        val padTopPx = 4.dp.toPx()
        val padBottomPx = 2.dp.toPx()
        // At density 1 with h = 100, drawHeight is 94, so norm 0 maps to y = 98 and norm 1 maps to
        // y = 4.
        val drawHeight = h - padTopPx - padBottomPx

        val line = Path()
        val fill = Path()
        pts.forEachIndexed { i, v ->
            val x = if (pts.size == 1) w else (i.toFloat() * w / (pts.size - 1))
            // Values [10, 20, 15] give norms 0, 1 and 0.5; in the flat case every point takes
            // flatFraction instead.
            val norm = if (flat) flatFraction else (v - minV) / safeRange
            val y = h - padBottomPx - drawHeight * norm
            if (i == 0) {
                line.moveTo(x, y)
                fill.moveTo(x, h)
                fill.lineTo(x, y)
            } else {
                line.lineTo(x, y)
                fill.lineTo(x, y)
            }
        }
        // Drops to the bottom-right corner; close() then returns along the bottom edge to below
        // the first point.
        fill.lineTo(w, h)
        fill.close()

        drawPath(fill, Brush.verticalGradient(listOf(fillTop, fillBottom)))
        drawPath(line, lineColor, style = Stroke(width = lineWidthDp.dp.toPx(), cap = StrokeCap.Round))

        if (showReference) {
            // Measured from the canvas top over the full height, ignoring the padding used for the
            // data.
            val refY = h * referenceFraction
            drawLine(
                color = Color(0x99EAB308),
                start = Offset(0f, refY),
                end = Offset(w, refY),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
            )
        }
    }
}
