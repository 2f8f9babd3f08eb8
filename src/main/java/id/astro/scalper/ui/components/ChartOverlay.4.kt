package id.astro.scalper.ui.components

import android.graphics.Paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import id.astro.scalper.data.Candle
import id.astro.scalper.data.ChartPoint
import id.astro.scalper.data.DashboardState
import java.util.Locale

/**
 * max maps to topPad and min to topPad + chartH, because y grows downward. Example: max 110, min
 * 100, p 105, chartH 200, topPad 10 gives 110. When max equals min the Double division yields NaN
 * or infinity, so range checks drop the label.
 */
private fun priceToY(topPad: Float, max: Double, min: Double, chartH: Float, p: Double) =
    (topPad + (((max - p) / (max - min)).toFloat() * chartH))

// Interpolates a timestamp between the first and last candle; null when outside the visible range.
private fun timeToX(candles: List<Candle>, leftPad: Float, chartW: Float, t: Long): Float? {
    // The first() and last() calls throw on an empty list, so callers must pass at least one
    // candle.
    val first = candles.first().time
    val last = candles.last().time
    if (last <= first) return null
    val step = (last - first).toFloat() / (candles.size - 1).coerceAtLeast(1)
    val rawIndex = (t - first).toFloat() / step
    // Half a slot of slack on each side keeps points inside the outer candles' drawn slots.
    if (rawIndex < -0.5f || rawIndex > candles.size - 0.5f) return null
    // Example: 4 candles, chartW 400, leftPad 0, rawIndex 0 gives x 50, the centre of the first
    // slot.
    return leftPad + ((rawIndex + 0.5f) * chartW / candles.size.toFloat())
}

// Snaps to the last candle at or before t, falling back to interpolation.
private fun markerTimeToX(candles: List<Candle>, chartW: Float, leftPad: Float, t: Long): Float? {
    if (t > candles.last().time) return null
    // This is -1 when t precedes every candle, which leaves interpolation to decide.
    val candleIndex = candles.indexOfLast { it.time <= t }
    if (candleIndex >= 0) return leftPad + ((candleIndex + 0.5f) * (chartW / candles.size.coerceAtLeast(1)))
    return timeToX(candles, leftPad, chartW, t)
}

private fun DrawScope.drawSeries(candles: List<Candle>, leftPad: Float, chartW: Float, topPad: Float, max: Double, min: Double, chartH: Float, points: List<ChartPoint>, color: Color) {
    var prev: androidx.compose.ui.geometry.Offset? = null
    for (point in points) {
        val x = timeToX(candles, leftPad, chartW, point.time) ?: continue
        val y = priceToY(topPad, max, min, chartH, point.value)
        // Skipped points do not reset prev, so the line bridges straight across them.
        if (prev != null) {
            drawLine(color, prev, androidx.compose.ui.geometry.Offset(x, y), strokeWidth = 1.5.dp.toPx())
        }
        prev = androidx.compose.ui.geometry.Offset(x, y)
    }
}

private fun DrawScope.chartLabel(
    topPad: Float,
    chartH: Float,
    max: Double,
    min: Double,
    labelPaint: Paint,
    axisX: Float,
    text: String,
    price: Double,
    color: Color
) {
    val y = priceToY(topPad, max, min, chartH, price)
    if (y !in topPad..(topPad + chartH)) return
    labelPaint.color = color.toArgb()
    val x = axisX - labelPaint.measureText(text) - 5.dp.toPx()
    drawContext.canvas.nativeCanvas.drawText(text, x, y - 2.dp.toPx(), labelPaint)
}

private fun rsiX(chartW: Float, leftPad: Float, rsiLeft: Float, candles: List<Candle>, t: Long): Float? {
    val x = timeToX(candles, leftPad, chartW, t) ?: return null
    val plotW = (chartW - leftPad).coerceAtLeast(1f)
    // Rescales from the main plot span onto the RSI panel, so leftPad maps to rsiLeft.
    return rsiLeft + ((x - leftPad) * (chartW - rsiLeft) / plotW)
}

private fun DrawScope.axisBadge(
    topPad: Float,
    chartH: Float,
    labelPaint: Paint,
    axisX: Float,
    axisW: Float,
    max: Double,
    min: Double,
    label: String,
    price: Double,
    color: Color,
    yOverride: Float? = null
) {
    // A non-positive price is treated as unset, and no badge is drawn.
    if (price <= 0.0) return
    val y = yOverride ?: priceToY(topPad, max, min, chartH, price)
    if (y !in topPad..(topPad + chartH)) return
    val text = "$label ${fmt(price)}"
    labelPaint.color = Color.White.toArgb()
    val textWidth = labelPaint.measureText(text) + 8.dp.toPx()
    val badgeH = 15.dp.toPx()
    drawRoundRect(
        color = color,
        topLeft = androidx.compose.ui.geometry.Offset(axisX + 2.dp.toPx(), y - badgeH / 2f),
        size = androidx.compose.ui.geometry.Size(axisW - 4.dp.toPx(), badgeH),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx(), 3.dp.toPx())
    )
    drawContext.canvas.nativeCanvas.drawText(text, axisX + 5.dp.toPx(), y + 3.4.dp.toPx(), labelPaint)
}

private fun estimate(state: DashboardState, sideSign: Double, units: Double, price: Double): String {
    if (state.noTrade || state.entryPrice <= 0.0) return ""
    // Example: entry 100, price 102, sideSign -1, units 5 gives -10, shown as "  -$10.00".
    val pnl = (price - state.entryPrice) * sideSign * units
    val sign = if (pnl >= 0) "+" else "-"
    // Locale.US keeps the decimal separator a dot.
    return "  $sign$" + String.format(Locale.US, "%.2f", kotlin.math.abs(pnl))
}

/**
 * Compose channels run from 0 to 1, and multiplying by 255 then truncating gives the 0 to 255 ints
 * that Paint expects.
 */
private fun Color.toArgb(): Int {
    return android.graphics.Color.argb(
        (alpha * 255).toInt(),
        (red * 255).toInt(),
        (green * 255).toInt(),
        (blue * 255).toInt()
    )
}
