package id.astro.scalper.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.Candle
import id.astro.scalper.data.ChartIndicators
import id.astro.scalper.data.ChartMarker
import id.astro.scalper.data.DashboardState
import id.astro.scalper.data.StrategyItem
import id.astro.scalper.data.signedMoney
import id.astro.scalper.ui.theme.AstroColors
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private const val MIN_CHART_HEIGHT_PX = 10f
private const val PINCH_ZOOM_MIN = 0.45f
private const val PINCH_ZOOM_MAX = 3.5f
private const val VISUAL_MIN_CANDLES = 15
private const val DEFAULT_CHART_CANDLES = 90

@Composable
fun CandleChartOverlay(
    state: DashboardState,
    candles: List<Candle>,
    indicators: ChartIndicators = ChartIndicators(),
    markers: List<ChartMarker> = emptyList(),
    strategies: List<StrategyItem> = emptyList(),
    selectedStrategy: String = "",
    loading: Boolean = false,
    onSelectStrategy: (String) -> Unit = {},
    onClose: () -> Unit = {},
    onClosePosition: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The Int copies slice the list, while the Float copies accumulate fractional pinch and pan
    // steps between events. A value of 0 means not yet initialised.
    var visibleCount by remember { mutableIntStateOf(0) }
    var endIndex by remember { mutableIntStateOf(0) }
    var visibleCountFloat by remember { mutableFloatStateOf(0f) }
    var endIndexFloat by remember { mutableFloatStateOf(0f) }
    var followLive by remember { mutableStateOf(true) }
    // Width and height start at 1, not 0, so the divisions before the first measure do not divide
    // by zero.
    var chartWidth by remember { mutableFloatStateOf(1f) }
    var chartHeightPx by remember { mutableFloatStateOf(1f) }
    var rsiFraction by remember { mutableFloatStateOf(0.22f) }
    val showRsi = indicators.rsi.isNotEmpty()
    // The stored rsiFraction is kept while there is no RSI series, so the panel returns at its
    // previous size.
    val effRsiFraction = if (showRsi) rsiFraction else 0f
    var crosshair by remember { mutableStateOf<Offset?>(null) }
    var showStrategyMenu by remember { mutableStateOf(false) }
    var priceZoom by remember { mutableFloatStateOf(1f) }
    // Geser (pan) range harga vertikal. 0 = terpusat, >0 naikkan, <0 turunkan.
    var priceShift by remember { mutableFloatStateOf(0f) }

    // If no key matches, the label is empty and the indicator checklist row is hidden.
    val selected = strategies.firstOrNull { it.backendKey == selectedStrategy }
    val strategyLabel = selected?.name ?: ""

    val density = LocalDensity.current

    // Fase 0..1 yang berulang, dipakai untuk efek pulse di chart.
    val pulseTransition = rememberInfiniteTransition(label = "execPulse")
    val pulse by pulseTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1100), repeatMode = RepeatMode.Restart),
        label = "execPulsePhase",
    )

    // This effect is keyed on size only, so it reruns when a candle is added or removed, not when
    // the last candle's price changes. The zero checks detect the first run, when no view has been
    // set up yet.
    LaunchedEffect(candles.size) {
        if (candles.isEmpty()) return@LaunchedEffect
        if (visibleCountFloat <= 0f) {
            visibleCountFloat = candles.size.coerceAtMost(DEFAULT_CHART_CANDLES).toFloat()
            visibleCount = visibleCountFloat.roundToInt()
        }
        // Snap to the newest candle when following live, when the end is not set yet, or when the
        // list shrank below the stored end.
        if (followLive || endIndexFloat <= 0f || endIndexFloat > candles.size) {
            endIndexFloat = candles.size.toFloat()
            endIndex = candles.size
        }
    }

    val total = candles.size
    // The visible count is kept between VISUAL_MIN_CANDLES and total. With fewer than 15 candles
    // the minimum drops to total, at least 1. Example: total 8 gives count 8. Before the
    // LaunchedEffect runs, visibleCount is 0, so count starts at the minimum.
    val count = visibleCount.coerceIn(
        if (total < VISUAL_MIN_CANDLES) total.coerceAtLeast(1) else VISUAL_MIN_CANDLES,
        total.coerceAtLeast(1),
    )
    // When total > 0, count <= total, so end never passes the list size. When total is 0, end may
    // be 1, but subList is skipped in that case.
    val end = endIndex.coerceIn(count, total.coerceAtLeast(count))
    val start = (end - count).coerceAtLeast(0)
    val baseView = if (total > 0) candles.subList(start, end) else emptyList()
    // Anchor harga live: bid/ask di-merge ke candle terakhir.
    val livePrice = when {
        state.bid > 0.0 -> state.bid
        state.ask > 0.0 -> state.ask
        else -> baseView.lastOrNull()?.close ?: 0.0
    }
    // The last candle is rebuilt with the live price, widening high and low when needed. Example:
    // high 2350, low 2340, bid 2352 gives high 2352, low 2340, close 2352. The other candles are
    // left unchanged.
    val view = if (baseView.isNotEmpty() && livePrice > 0.0) {
        val last = baseView.last()
        baseView.dropLast(1) +
            last.copy(
                high = maxOf(last.high, livePrice),
                low = minOf(last.low, livePrice),
                close = livePrice,
            )
    } else baseView

    // Posisi Y (px) label entry di panel utama; null bila tidak ada posisi atau di luar area.
    val entryOverlay = if (view.isNotEmpty() && !state.noTrade && state.entryPrice > 0.0 && chartHeightPx > 1f) {
        var mn = view.minOf { it.low }
        var mx = view.maxOf { it.high }
        listOfNotNull(
            state.entryPrice.takeIf { it > 0.0 },
            state.slPrice.takeIf { it > 0.0 },
            state.tpPrice.takeIf { it > 0.0 },
        ).forEach {
            mn = min(mn, it)
            mx = max(mx, it)
        }
        // A nearly flat span is widened by 0.5 on each side. This keeps the division by range away
        // from zero.
        if (mx - mn < 0.01) {
            mn -= 0.5
            mx += 0.5
        }
        // The shift is measured in units of the unzoomed span. Example: with a span of 20, a shift
        // of 0.1 moves the midpoint up by 2.
        val mid = (mn + mx) / 2.0 + priceShift * (mx - mn)
        // Zoom divides the span and is floored at PINCH_ZOOM_MIN. Example: a span of 20 at zoom 2
        // gives a range of 10. The 0.02 floor keeps the range from collapsing.
        val range = ((mx - mn) / priceZoom.coerceAtLeast(PINCH_ZOOM_MIN)).coerceAtLeast(0.02)
        val lo = mid - range / 2.0
        val hi = mid + range / 2.0
        val axisTopPx = with(density) { 30.dp.toPx() }
        val axisBottomPx = with(density) { 22.dp.toPx() }
        val totalH = (chartHeightPx - axisTopPx - axisBottomPx).coerceAtLeast(MIN_CHART_HEIGHT_PX)
        // The RSI panel height is clamped between 36dp and 45% of the plot height. It disappears
        // entirely when there is no RSI series.
        val rsiH = if (effRsiFraction > 0f) {
            (totalH * effRsiFraction).coerceIn(with(density) { 36.dp.toPx() }, 0.45f * totalH)
        } else 0f
        val rsiGap = if (rsiH > 0f) with(density) { 9.dp.toPx() } else 0f
        val mainH = (totalH - rsiH - rsiGap).coerceAtLeast(MIN_CHART_HEIGHT_PX)
        // Example: with hi 2360, lo 2340, entry 2350, mainH 400 and axisTop 30, y = 30 + 0.5 × 400
        // = 230.
        val y = axisTopPx + ((hi - state.entryPrice) / (hi - lo)).toFloat() * mainH
        // The label is hidden when the entry price is scrolled or zoomed outside the main panel.
        if (y in axisTopPx..axisTopPx + mainH) y else null
    } else {
        null
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF05080D)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(Color(0xFF0D1218))
                .padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "ASTRo Scalper",
                color = AstroColors.textStrong,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(7.dp))
            Box {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF171E27))
                        .border(1.dp, Color(0xFF2B323B), RoundedCornerShape(6.dp))
                        .width(84.dp)
                        .clickable { showStrategyMenu = true }
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = strategyLabel,
                        color = AstroColors.text,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(3.dp))
                    Text("▾", color = AstroColors.muted, fontSize = 9.sp)
                }
                DropdownMenu(
                    expanded = showStrategyMenu,
                    onDismissRequest = { showStrategyMenu = false },
                    modifier = Modifier.width(84.dp),
                    containerColor = Color(0xFF171E27),
                ) {
                    strategies.forEach { strategy ->
                        DropdownMenuItem(
                            text = { Text(strategy.name) },
                            onClick = {
                                showStrategyMenu = false
                                onSelectStrategy(strategy.backendKey)
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            Text("M5", color = AstroColors.gold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(7.dp))
            Text("XAUUSD", color = AstroColors.textStrong, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(7.dp))
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(AstroColors.green),
            )
            Spacer(Modifier.width(5.dp))
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 9.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            indicators.latestRsi?.let {
                Text("RSI ${String.format(Locale.US, "%.2f", it)}", color = Color(0xFFF472B6), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.latestEmaFast?.let {
                Text("EMA Fast ${String.format(Locale.US, "%.2f", it)}", color = Color(0xFF38BDF8), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.latestEmaMid?.let {
                Text("EMA Mid ${String.format(Locale.US, "%.2f", it)}", color = Color(0xFFE879F9), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.latestEmaSlow?.let {
                Text("EMA Slow ${String.format(Locale.US, "%.2f", it)}", color = Color(0xFFFB923C), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.latestVwap?.let {
                Text("VWAP ${String.format(Locale.US, "%.2f", it)}", color = Color(0xFF22D3EE), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.donchianHigh.lastOrNull()?.value?.let {
                Text("Range↑ ${String.format(Locale.US, "%.2f", it)}", color = Color(0xFFF59E0B), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.donchianLow.lastOrNull()?.value?.let {
                Text("Range↓ ${String.format(Locale.US, "%.2f", it)}", color = Color(0xFFF59E0B), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.swingHigh?.let {
                Text("Swing↑ ${String.format(Locale.US, "%.2f", it)}", color = Color(0xFFFFD84D), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.swingLow?.let {
                Text("Swing↓ ${String.format(Locale.US, "%.2f", it)}", color = Color(0xFFFFD84D), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.breakoutHigh?.let {
                Text(
                    "BO↑ ${String.format(Locale.US, "%.2f", it)}",
                    color = AstroColors.green,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            indicators.breakoutLow?.let {
                Text(
                    "BO↓ ${String.format(Locale.US, "%.2f", it)}",
                    color = AstroColors.red,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        if (selected != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 9.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${selected.met}/${selected.total}",
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0x223DDC97))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    color = Color(0xFFFACC15),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
                selected.indicators.forEach { indicator ->
                    Text(
                        (if (indicator.ok) "✓ " else "✗ ") + indicator.name,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(if (indicator.ok) 0x183DDC97 else 0x18FF5C69))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        color = if (indicator.ok) AstroColors.green else AstroColors.red,
                        fontSize = 8.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            when {
                loading && view.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AstroColors.gold)
                }
                view.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Data candle belum tersedia", color = AstroColors.muted, fontSize = 12.sp)
                }
                else -> {
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .onSizeChanged {
                                chartWidth = it.width.toFloat()
                                chartHeightPx = it.height.toFloat()
                            }
                            .pointerInput(Unit) {
                                // Geser horizontal = scroll candle, pinch = zoom jumlah candle, geser vertikal = pan harga.
                                awaitEachGesture {
                                    // Tracking starts even if another handler has already consumed
                                    // the down event.
                                    awaitFirstDown(requireUnconsumed = false)
                                    do {
                                        val event = awaitPointerEvent()
                                        val zoom = event.calculateZoom()
                                        val pan = event.calculatePan()
                                        val maxCount = total.coerceAtLeast(1).toFloat()
                                        val minCount = (if (total < VISUAL_MIN_CANDLES) total.coerceAtLeast(1) else VISUAL_MIN_CANDLES).toFloat()
                                        if (zoom != 1f) {
                                            // Spreading the fingers (zoom > 1) divides the count,
                                            // so fewer and wider candles are shown. Example: 90
                                            // candles at zoom 1.5 become 60.
                                            visibleCountFloat = (visibleCountFloat / zoom).coerceIn(minCount, maxCount)
                                            visibleCount = visibleCountFloat.roundToInt()
                                        }
                                        if (pan.x != 0f) {
                                            val perCandle = chartWidth / visibleCountFloat.coerceAtLeast(1f)
                                            // A horizontal pan becomes a number of candles.
                                            // Example: a 900px width with 90 visible candles gives
                                            // 10px per candle, so dragging 50px right moves the
                                            // end back 5 candles to older data. The lower bound
                                            // stops the window from starting before index 0.
                                            endIndexFloat = (endIndexFloat - pan.x / perCandle)
                                                .coerceIn(visibleCountFloat.coerceAtMost(maxCount), maxCount)
                                            endIndex = endIndexFloat.roundToInt()
                                            // Live following turns back on only when the window
                                            // reaches the newest candle, and turns off as soon as
                                            // the user scrolls back.
                                            followLive = endIndex >= total
                                        }
                                        if (pan.y != 0f) {
                                            // At zoom 1, a 600px drag moves the view by one full
                                            // span. Dividing by zoom keeps the same finger motion
                                            // from jumping further when zoomed in.
                                            priceShift += pan.y / 600f / priceZoom
                                        }
                                        if (zoom != 1f || pan != Offset.Zero) {
                                            crosshair = null
                                        }
                                        // Only moved pointers are consumed, so a stationary tap
                                        // stays unconsumed for the tap detector below.
                                        event.changes.forEach { if (it.positionChanged()) it.consume() }
                                    } while (event.changes.any { it.pressed })
                                }
                            }
                            .pointerInput(view.size) {
                                // A double tap restores the same defaults the LaunchedEffect sets
                                // on first load, and also clears price zoom and shift.
                                detectTapGestures(
                                    onDoubleTap = {
                                        // Kembali ke mode live dengan zoom default.
                                        followLive = true
                                        endIndex = total
                                        visibleCount = total.coerceAtMost(DEFAULT_CHART_CANDLES)
                                        endIndexFloat = total.toFloat()
                                        visibleCountFloat = total.coerceAtMost(DEFAULT_CHART_CANDLES).toFloat()
                                        priceZoom = 1f
                                        priceShift = 0f
                                        crosshair = null
                                    },
                                    onTap = { crosshair = it },
                                )
                            },
                    ) {
                        val topPx = 30.dp.toPx()
                        val bottomPx = 22.dp.toPx()
                        val axisPx = 62.dp.toPx()
                        val totalH = (size.height - topPx - bottomPx).coerceAtLeast(MIN_CHART_HEIGHT_PX)
                        val rsiH = if (effRsiFraction > 0f) {
                            (totalH * effRsiFraction).coerceIn(36.dp.toPx(), 0.45f * totalH)
                        } else 0f
                        val rsiGap = if (rsiH > 0f) 9.dp.toPx() else 0f
                        val mainH = (totalH - rsiH - rsiGap).coerceAtLeast(MIN_CHART_HEIGHT_PX)
                        val mainBottom = topPx + mainH
                        val plotW = (size.width - axisPx).coerceAtLeast(1f)

                        var lo = view.minOf { it.low }
                        var hi = view.maxOf { it.high }
                        // Entry, SL and TP are folded into the price range, so those levels always
                        // stay inside the unzoomed view.
                        if (!state.noTrade) {
                            listOfNotNull(
                                state.entryPrice.takeIf { it > 0.0 },
                                state.slPrice.takeIf { it > 0.0 },
                                state.tpPrice.takeIf { it > 0.0 },
                            ).forEach {
                                lo = min(lo, it)
                                hi = max(hi, it)
                            }
                        }
                        if (hi - lo < 0.01) {
                            lo -= 0.5
                            hi += 0.5
                        }
                        val mid = (lo + hi) / 2.0 + priceShift * (hi - lo)
                        val range = ((hi - lo) / priceZoom.coerceAtLeast(PINCH_ZOOM_MIN)).coerceAtLeast(0.02)
                        val priceTop = mid + range / 2.0

                        // This is a linear map: priceTop goes to topPx and priceTop − range goes
                        // to mainBottom. Prices outside that range are drawn beyond the main
                        // panel.
                        fun yFor(price: Double): Float = topPx + ((priceTop - price) / range).toFloat() * mainH

                        // The view is never empty in this branch, so the division is safe from
                        // zero. Example: plotW 600 with 60 candles gives a 10px step, and xFor
                        // centers each candle in its slot.
                        val step = plotW / view.size

                        fun xFor(index: Int): Float = index * step + step / 2f

                        val dash = PathEffect.dashPathEffect(floatArrayOf(6f, 4f))

                        // Grid
                        repeat(5) { i ->
                            val y = topPx + mainH * i / 4f
                            drawLine(Color(0x14FFFFFF), Offset(0f, y), Offset(plotW, y), 1f)
                        }

                        // Candle
                        view.forEachIndexed { index, candle ->
                            val x = xFor(index)
                            // A candle where close equals open counts as rising.
                            val color = if (candle.close >= candle.open) AstroColors.green else AstroColors.red
                            drawLine(color, Offset(x, yFor(candle.high)), Offset(x, yFor(candle.low)), 1f)
                            val openY = yFor(candle.open)
                            val closeY = yFor(candle.close)
                            // The body height is at least 1px, so a doji with open equal to close
                            // stays visible.
                            drawRect(
                                color,
                                topLeft = Offset(x - step * 0.35f, min(openY, closeY)),
                                size = Size(step * 0.7f, abs(closeY - openY).coerceAtLeast(1f)),
                            )
                        }

                        // Level Entry/SL/TP
                        if (!state.noTrade) {
                            state.entryPrice.takeIf { it > 0.0 }?.let {
                                drawLine(Color(0xFFD1D5DB), Offset(0f, yFor(it)), Offset(plotW, yFor(it)), 1f, pathEffect = dash)
                            }
                            state.slPrice.takeIf { it > 0.0 }?.let {
                                drawLine(AstroColors.red, Offset(0f, yFor(it)), Offset(plotW, yFor(it)), 1f, pathEffect = dash)
                            }
                            state.tpPrice.takeIf { it > 0.0 }?.let {
                                drawLine(AstroColors.green, Offset(0f, yFor(it)), Offset(plotW, yFor(it)), 1f, pathEffect = dash)
                            }
                        }

                        // Harga terakhir + pulse saat mengikuti live
                        val lastIndex = view.lastIndex
                        // This close equals livePrice whenever a live quote or close above zero
                        // was available.
                        val liveY = yFor(view[lastIndex].close)
                        drawLine(AstroColors.gold.copy(alpha = 0.5f), Offset(0f, liveY), Offset(plotW, liveY), 1f, pathEffect = dash)
                        // The pulse ring grows from 3dp to 9dp while fading out, repeating every
                        // 1100ms. It is only drawn while following live.
                        if (followLive) {
                            drawCircle(
                                AstroColors.gold.copy(alpha = 1f - pulse),
                                radius = 3.dp.toPx() + 6.dp.toPx() * pulse,
                                center = Offset(xFor(lastIndex), liveY),
                                style = Stroke(1.dp.toPx()),
                            )
                        }

                        // Panel RSI, seri RSI sejajar dengan indeks candle
                        if (rsiH > 0f) {
                            val rsiTop = mainBottom + rsiGap
                            drawRect(Color(0x14FFFFFF), Offset(0f, rsiTop), Size(plotW, rsiH))
                            // The RSI series is assumed to end at the last candle. If it is
                            // shorter because of warm-up, the offset is negative and getOrNull
                            // skips the early candles. Example: 200 candles and 186 RSI values
                            // give an offset of -14, so candle 20 reads rsi[6].
                            val seriesOffset = indicators.rsi.size - total
                            var prev: Offset? = null
                            for (i in view.indices) {
                                val value = indicators.rsi.getOrNull(start + i + seriesOffset)?.value ?: continue
                                // RSI values from 0 to 100 are mapped from the panel bottom to the
                                // top. Values outside that range are clamped.
                                val point = Offset(xFor(i), rsiTop + (1f - (value / 100.0).toFloat().coerceIn(0f, 1f)) * rsiH)
                                // A missing value leaves prev unchanged, so the line bridges the
                                // gap to the next point it finds.
                                prev?.let { drawLine(Color(0xFFF472B6), it, point, 1.5f) }
                                prev = point
                            }
                        }

                        // Crosshair
                        crosshair?.let { point ->
                            drawLine(Color(0x66FFFFFF), Offset(point.x, topPx), Offset(point.x, size.height - bottomPx), 1f, pathEffect = dash)
                            drawLine(Color(0x66FFFFFF), Offset(0f, point.y), Offset(plotW, point.y), 1f, pathEffect = dash)
                        }
                    }

                    if (view.isNotEmpty()) {
                        // Strip kanan: geser vertikal untuk zoom harga.
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .fillMaxHeight((1f - effRsiFraction - 0.04f).coerceIn(0.4f, 0.9f))
                                .width(62.dp)
                                .pointerInput(Unit) {
                                    detectVerticalDragGestures { _, dy ->
                                        priceZoom = (priceZoom * (1f - dy / 600f)).coerceIn(PINCH_ZOOM_MIN, PINCH_ZOOM_MAX)
                                    }
                                },
                        )
                        if (showRsi) {
                            // Strip kanan bawah: geser vertikal untuk mengubah tinggi panel RSI.
                            Box(
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .width(62.dp)
                                    .height(with(LocalDensity.current) { (chartHeightPx * rsiFraction).coerceAtLeast(40f).toDp() })
                                    .pointerInput(Unit) {
                                        detectVerticalDragGestures { _, dy ->
                                            rsiFraction = (rsiFraction - dy / chartHeightPx).coerceIn(0.12f, 0.45f)
                                        }
                                    },
                            )
                        }
                    }

                    // These are the values of the last visible candle, including the live-price
                    // merge. They are not necessarily the newest candle overall.
                    val candle = view.last()
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 8.dp, top = 4.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xF205080D))
                            .padding(horizontal = 4.dp, vertical = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        Text("O " + fmt(candle.open), color = AstroColors.muted, fontSize = 9.5.sp)
                        Text("H " + fmt(candle.high), color = AstroColors.green, fontSize = 9.5.sp)
                        Text("L " + fmt(candle.low), color = AstroColors.red, fontSize = 9.5.sp)
                        Text(
                            "C " + fmt(candle.close),
                            color = if (candle.close >= candle.open) AstroColors.green else AstroColors.red,
                            fontSize = 9.5.sp,
                        )
                    }

                    entryOverlay?.let { y ->
                        val pnl = state.tradePnl ?: 0.0
                        // Any side other than SELL, in any letter case, gets the buy colour.
                        val isSell = state.tradeSide.equals("SELL", ignoreCase = true)
                        val sideColor = Color(if (isSell) 0xFFEF4444 else 0xFF22C55E)
                        // A PnL of exactly zero is shown in the profit colour.
                        val pnlColor = Color(if (pnl < 0.0) 0xFFDC2626 else 0xFF16A34A)
                        // Koreksi vertikal kecil teks PnL per mata uang.
                        val pnlNudge = when (state.currency.uppercase(Locale.US)) {
                            "IDR" -> (-0.8).dp
                            "USD" -> (-0.2).dp
                            "EUR" -> (-0.7).dp
                            else -> (-0.7).dp
                        }
                        Row(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .offset(x = 8.dp, y = with(density) { (y - 10.dp.toPx()).toDp() })
                                .height(20.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(sideColor),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                state.tradeSide.uppercase(Locale.US),
                                modifier = Modifier.padding(start = 7.dp, end = 7.dp),
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 1.dp)
                                    .height(16.dp)
                                    .clip(RoundedCornerShape(2.5.dp))
                                    .background(Color.White)
                                    .border(1.5.dp, Color(0xFFD1D5DB), RoundedCornerShape(2.5.dp))
                                    .padding(horizontal = 7.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    signedMoney(pnl, state.currency),
                                    modifier = Modifier.offset(y = pnlNudge),
                                    color = pnlColor,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            Box(
                                modifier = Modifier
                                    .padding(start = 2.5.dp, end = 2.5.dp)
                                    .size(20.dp)
                                    .clickable { onClosePosition() },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Tombol close: lingkaran putih dengan tanda silang merah.
                                Canvas(Modifier.size(12.dp)) {
                                    drawCircle(Color.White)
                                    drawCircle(
                                        Color(0xFFD1D5DB),
                                        radius = size.minDimension / 2f - 0.5.dp.toPx(),
                                        style = Stroke(1.dp.toPx()),
                                    )
                                    val s = size.minDimension
                                    // The cross is inset 3.5dp on each side inside the 12dp
                                    // canvas, so its ends stay within the ring.
                                    val inset = 3.5.dp.toPx()
                                    val stroke = 1.5.dp.toPx()
                                    val cross = Color(0xFFDC2626)
                                    drawLine(cross, Offset(inset, inset), Offset(s - inset, s - inset), stroke, cap = StrokeCap.Round)
                                    drawLine(cross, Offset(s - inset, inset), Offset(inset, s - inset), stroke, cap = StrokeCap.Round)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Footer kecil
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(22.dp)
                .background(Color(0xFF0D1218))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${view.size} candle · drag & pinch",
                color = AstroColors.mutedDim,
                fontSize = 9.sp,
            )
            Spacer(Modifier.weight(1f))
            Text(
                "Entry ${state.entry} · SL ${state.sl} · TP ${state.tp}",
                color = AstroColors.mutedDim,
                fontSize = 9.sp,
            )
        }
    }
}
