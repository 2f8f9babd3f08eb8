/*
 * Renders a full-screen candlestick chart with Jetpack Compose: a header with a strategy picker,
 * rows of the latest indicator values and the selected strategy's checks, a canvas chart and a
 * footer. CandleChartOverlay holds the view state (window size and end, price zoom and shift, RSI
 * share, crosshair), slices the candles, merges the live bid or ask into the last candle and hands
 * that window to drawChart. Gestures on the canvas and two right-edge strips write this state,
 * which recomposes and redraws. drawChart paints its layers in a fixed order so later ones cover
 * earlier ones, and a Compose row repeats its price scale to place the entry label on the entry
 * line.
 */
package id.astro.scalper.ui.components

import android.graphics.Paint
import android.graphics.Typeface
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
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
import id.astro.scalper.data.ChartPoint
import id.astro.scalper.data.DashboardState
import id.astro.scalper.data.StrategyItem
import id.astro.scalper.data.signedMoney
import id.astro.scalper.ui.theme.AstroColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Floor, in pixels, for the pane heights worked out here and in drawChart, so the panes keep a
 * positive height on a very short canvas.
 */
private const val MIN_CHART_HEIGHT_PX = 10f
/**
 * Bounds for priceZoom: the right-edge strip clamps to both, and the range math floors the divisor
 * at PRICE_ZOOM_MIN.
 */
private const val PRICE_ZOOM_MIN = 0.45f
private const val PRICE_ZOOM_MAX = 3.5f
/**
 * Fewest candles a pinch can zoom in to; with fewer candles than this the minimum becomes the
 * candle total.
 */
private const val MIN_VISIBLE_CANDLES = 15
/**
 * Window size on first load and after a double-tap reset, capped at the candle total.
 */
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
    // Integer window size and end index that the slicing below reads. They are rounded copies of
    // the Float pair, which gestures accumulate so that small pinch and drag steps are not lost to
    // rounding.
    var visibleCount by remember { mutableIntStateOf(0) }
    var endIndex by remember { mutableIntStateOf(0) }
    // Zero means not yet set; the LaunchedEffect fills them from the first non-empty candle list.
    var visibleCountFloat by remember { mutableFloatStateOf(0f) }
    var endIndexFloat by remember { mutableFloatStateOf(0f) }
    // True while the window is pinned to the newest candle. A horizontal drag clears it, and the
    // LaunchedEffect then stops moving the end index as candles arrive.
    var followLive by remember { mutableStateOf(true) }
    // Canvas width and height in pixels from onSizeChanged. The width sets pixels per candle for
    // drag panning, the height divides RSI-strip drags, and the initial height of 1 makes
    // entryOverlay skip until layout has run.
    var chartWidth by remember { mutableFloatStateOf(1f) }
    var chartHeightPx by remember { mutableFloatStateOf(1f) }
    // Share of the plot height given to the RSI pane; the bottom-right strip keeps it within 0.12
    // to 0.45, and drawChart limits the resulting height again.
    var rsiFraction by remember { mutableFloatStateOf(0.22f) }
    val showRsi = indicators.rsi.isNotEmpty()
    // Passed on as zero when there is no RSI series, which makes drawChart skip the pane and lets
    // the main pane take the full height.
    val effRsiFraction = if (showRsi) rsiFraction else 0f
    // Tap position for the crosshair in canvas pixels; any pinch or pan and a double-tap clear it.
    var crosshair by remember { mutableStateOf<Offset?>(null) }
    var showStrategyMenu by remember { mutableStateOf(false) }
    // Vertical price zoom; values above 1 narrow the price band shown. Only the right-edge strip
    // sets it, and a double-tap resets it to 1.
    var priceZoom by remember { mutableFloatStateOf(1f) }
    // Geser (pan) range harga vertikal. 0 = terpusat, >0 naikkan, <0 turunkan.
    var priceShift by remember { mutableFloatStateOf(0f) }

    // Strategy whose backendKey equals selectedStrategy; with no match the header label is empty
    // and the checklist row is hidden.
    val selected = strategies.firstOrNull { it.backendKey == selectedStrategy }
    val strategyLabel = selected?.name ?: ""

    // Needed to turn dp into pixels outside a DrawScope, both for the entry label position and for
    // the RSI strip height.
    val density = LocalDensity.current

    // Fase 0..1 yang berulang, dipakai untuk efek pulse di chart.
    val pulseTransition = rememberInfiniteTransition(label = "execPulse")
    // Runs 0 to 1 every 1100 ms and then restarts; drawChart uses it to grow and fade the rings
    // around the latest marker.
    val pulse by pulseTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1100), repeatMode = RepeatMode.Restart),
        label = "execPulsePhase",
    )

    // Keyed on the candle count, so it reruns when candles are added or when a list of another
    // length arrives, not when prices inside existing candles change.
    LaunchedEffect(candles.size) {
        // With no candles the state stays at zero, and the window math below falls back to its
        // minimums.
        if (candles.isEmpty()) return@LaunchedEffect
        // Set only the first time; later changes in the count keep whatever zoom the user chose.
        if (visibleCountFloat <= 0f) {
            visibleCountFloat = candles.size.coerceAtMost(DEFAULT_CHART_CANDLES).toFloat()
            visibleCount = visibleCountFloat.roundToInt()
        }
        // Snaps the end to the newest candle while following live, before first use, or when the
        // list shrank below the stored end. When scrolled back the end stays put: with end 150 of
        // 200, a 201st candle leaves the window on the same candles.
        if (followLive || endIndexFloat <= 0f || endIndexFloat > candles.size) {
            endIndexFloat = candles.size.toFloat()
            endIndex = candles.size
        }
    }

    val total = candles.size
    // The visible count is kept between MIN_VISIBLE_CANDLES and total. With fewer than 15 candles
    // the minimum drops to total, at least 1. Example: total 8 gives count 8. Before the
    // LaunchedEffect runs, visibleCount is 0, so count starts at the minimum.
    val count = visibleCount.coerceIn(
        if (total < MIN_VISIBLE_CANDLES) total.coerceAtLeast(1) else MIN_VISIBLE_CANDLES,
        total.coerceAtLeast(1),
    )
    // The end is at least count, so the window is full, and at most total. Example: total 200,
    // count 90 and endIndex 0 give end 90 and start 0; endIndex 200 gives end 200 and start 110.
    val end = endIndex.coerceIn(count, total.coerceAtLeast(count))
    val start = (end - count).coerceAtLeast(0)
    // With total 0, count and end are both 1, so the total check keeps subList from being called
    // past the end of the list.
    val baseView = if (total > 0) candles.subList(start, end) else emptyList()
    // Anchor harga live: bid/ask di-merge ke candle terakhir.
    val livePrice = when {
        // Bid is preferred, then ask. With neither above zero the last close is used, and the
        // merge below then leaves the last candle unchanged.
        state.bid > 0.0 -> state.bid
        state.ask > 0.0 -> state.ask
        else -> baseView.lastOrNull()?.close ?: 0.0
    }
    // Replaces the last candle with a copy whose close is the live price and whose high and low
    // are widened to include it. Example: high 2010, low 2000 and bid 2012 give high 2012, low
    // 2000, close 2012. All later drawing and the OHLC readout use this view.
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
        // Repeats drawChart's price fit: the lowest low and highest high of the view, widened by
        // entry, SL and TP, then shifted and zoomed the same way, so this label lands on the
        // canvas's entry line. It needs an open trade (noTrade false), a positive entry and a
        // measured height.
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
        // A nearly flat range is opened by one price unit so that the division by hi - lo below is
        // not near zero.
        if (mx - mn < 0.01) {
            mn -= 0.5
            mx += 0.5
        }
        // priceShift moves the centre by a fraction of the fitted span. Example: low 2000, high
        // 2020 and shift 0.1 give a mid of 2012.
        val mid = (mn + mx) / 2.0 + priceShift * (mx - mn)
        // Zoom divides the span and is floored at PRICE_ZOOM_MIN. Example: a span of 20 at zoom 2
        // gives a range of 10. The 0.02 floor keeps the range from collapsing.
        val range = ((mx - mn) / priceZoom.coerceAtLeast(PRICE_ZOOM_MIN)).coerceAtLeast(0.02)
        val lo = mid - range / 2.0
        val hi = mid + range / 2.0
        // These top and bottom paddings equal drawChart's topPad and bottomPad, so both measure
        // the main pane from the same origin.
        val axisTopPx = with(density) { 30.dp.toPx() }
        val axisBottomPx = with(density) { 22.dp.toPx() }
        val totalH = (chartHeightPx - axisTopPx - axisBottomPx).coerceAtLeast(MIN_CHART_HEIGHT_PX)
        val rsiH = if (effRsiFraction > 0f) {
            (totalH * effRsiFraction).coerceIn(with(density) { 36.dp.toPx() }, 0.45f * totalH)
        } else 0f
        val rsiGap = if (rsiH > 0f) with(density) { 9.dp.toPx() } else 0f
        // Main pane height after the RSI pane and its gap are taken off; this is the height that
        // maps prices to y.
        val mainH = (totalH - rsiH - rsiGap).coerceAtLeast(MIN_CHART_HEIGHT_PX)
        // Same mapping as drawChart's yOf, with hi at the pane top and lo at its bottom. Example:
        // lo 2007, hi 2017, mainH 200, top 30 px and entry 2012 give y 130.
        val y = axisTopPx + ((hi - state.entryPrice) / (hi - lo)).toFloat() * mainH
        // An entry that is scrolled or zoomed out of the main pane yields null, which hides the
        // label row and its close button.
        if (y in axisTopPx..axisTopPx + mainH) y else null
    } else {
        null
    }

    // Vertical stack of header, indicator readouts, optional strategy checklist, a chart box that
    // takes the remaining height, and footer.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF05080D)),
    ) {
        // Header bar with title, strategy picker, timeframe and symbol labels and a status dot.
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
            // The Box anchors the DropdownMenu to the picker so the menu opens beneath it.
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
                    // Long strategy names are cut to one line with an ellipsis to fit the fixed 84
                    // dp picker.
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
                // The open state lives in showStrategyMenu; dismissing the menu or choosing an
                // item sets it back to false.
                DropdownMenu(
                    expanded = showStrategyMenu,
                    onDismissRequest = { showStrategyMenu = false },
                    modifier = Modifier.width(84.dp),
                    containerColor = Color(0xFF171E27),
                ) {
                    // Choosing an item only reports its backendKey through onSelectStrategy; the
                    // label changes once the caller passes that key back as selectedStrategy.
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
            // The weighted spacer pushes the timeframe, the symbol and the dot to the right end of
            // the bar.
            Spacer(Modifier.weight(1f))
            Text("M5", color = AstroColors.gold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(7.dp))
            Text("XAUUSD", color = AstroColors.textStrong, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(7.dp))
            // Fixed green dot; nothing here ties its colour to any state.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(AstroColors.green),
            )
            Spacer(Modifier.width(5.dp))
        }

        // Latest indicator values. Each text appears only when its value is present, and the row
        // scrolls sideways when the values overflow the width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 9.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            indicators.latestRsi?.let {
                Text("RSI ${fmt(it)}", color = Color(0xFFF472B6), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.latestEmaFast?.let {
                Text("EMA Fast ${fmt(it)}", color = Color(0xFF38BDF8), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.latestEmaMid?.let {
                Text("EMA Mid ${fmt(it)}", color = Color(0xFFE879F9), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.latestEmaSlow?.let {
                Text("EMA Slow ${fmt(it)}", color = Color(0xFFFB923C), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.latestVwap?.let {
                Text("VWAP ${fmt(it)}", color = Color(0xFF22D3EE), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            // Range values come from the last point of each Donchian series, so an empty series
            // shows nothing.
            indicators.donchianHigh.lastOrNull()?.value?.let {
                Text("Range↑ ${fmt(it)}", color = Color(0xFFF59E0B), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.donchianLow.lastOrNull()?.value?.let {
                Text("Range↓ ${fmt(it)}", color = Color(0xFFF59E0B), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.swingHigh?.let {
                Text("Swing↑ ${fmt(it)}", color = Color(0xFFFFD84D), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.swingLow?.let {
                Text("Swing↓ ${fmt(it)}", color = Color(0xFFFFD84D), fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
            indicators.breakoutHigh?.let {
                Text(
                    "BO↑ ${fmt(it)}",
                    color = AstroColors.green,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            indicators.breakoutLow?.let {
                Text(
                    "BO↓ ${fmt(it)}",
                    color = AstroColors.red,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // Checklist for the selected strategy: a met/total count chip, then one chip per
        // indicator.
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
                // Each chip is marked and tinted by indicator.ok: a green check when true, a red
                // cross when false.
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

        // weight(1f) gives the chart box all the height left over after the header rows and the
        // footer; the canvas and its overlays fill that box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // The spinner shows only while loading with nothing to draw, so once a window exists
            // the chart stays visible during later loads.
            when {
                loading && view.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AstroColors.gold)
                }
                view.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Data candle belum tersedia", color = AstroColors.muted, fontSize = 12.sp)
                }
                else -> {
                    // Two pointerInput blocks share the canvas: the first handles drag and pinch,
                    // the second handles taps and double-taps.
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .onSizeChanged {
                                // The size feeds entryOverlay, the drag scale and the RSI strip,
                                // and a change recomposes so that the overlay moves with the
                                // canvas.
                                chartWidth = it.width.toFloat()
                                chartHeightPx = it.height.toFloat()
                            }
                            .pointerInput(total) {
                                // Geser horizontal = scroll candle, pinch = zoom jumlah candle, geser vertikal = pan harga.
                                awaitEachGesture {
                                    // requireUnconsumed = false lets a gesture start even when
                                    // another handler has already consumed the down event.
                                    awaitFirstDown(requireUnconsumed = false)
                                    do {
                                        // Each pass handles one pointer event until every finger
                                        // is up; zoom and pan are changes since the previous
                                        // event.
                                        val event = awaitPointerEvent()
                                        val zoom = event.calculateZoom()
                                        val pan = event.calculatePan()
                                        // These count limits use the same formulas as count above,
                                        // so gestures cannot set a value that the slicing would
                                        // clamp away.
                                        val maxCount = total.coerceAtLeast(1).toFloat()
                                        val minCount = (if (total < MIN_VISIBLE_CANDLES) total.coerceAtLeast(1) else MIN_VISIBLE_CANDLES).toFloat()
                                        if (zoom != 1f) {
                                            // Pinching out (zoom above 1) shows fewer candles.
                                            // Example: 90 visible at a zoom of 1.5 gives 60.
                                            visibleCountFloat = (visibleCountFloat / zoom).coerceIn(minCount, maxCount)
                                            visibleCount = visibleCountFloat.roundToInt()
                                        }
                                        if (pan.x != 0f) {
                                            // Pixels per candle from the full canvas width.
                                            // Example: 900 px over 90 candles is 10 px, so a 50 px
                                            // drag to the right moves the end 5 candles back.
                                            val perCandle = chartWidth / visibleCountFloat.coerceAtLeast(1f)
                                            // The end stays between the window size and total, so
                                            // the window never runs past either end of the list.
                                            endIndexFloat = (endIndexFloat - pan.x / perCandle)
                                                .coerceIn(visibleCountFloat.coerceAtMost(maxCount), maxCount)
                                            endIndex = endIndexFloat.roundToInt()
                                            // Reaching the newest candle turns live following back
                                            // on; any earlier end turns it off.
                                            followLive = endIndex >= total
                                        }
                                        if (pan.y != 0f) {
                                            // Dividing by priceZoom keeps the drag speed steady on
                                            // screen. Example: a 60 px downward drag at zoom 1
                                            // adds 0.1, which raises the centre price by a tenth
                                            // of the fitted span and so moves the candles down
                                            // with the finger.
                                            priceShift += pan.y / 600f / priceZoom
                                        }
                                        // Any movement hides the crosshair, because its stored
                                        // position would no longer match the candles under it.
                                        if (zoom != 1f || pan != Offset.Zero) {
                                            crosshair = null
                                        }
                                        // Consuming the moved pointers keeps other gesture
                                        // handlers from acting on the same movement.
                                        event.changes.forEach { if (it.positionChanged()) it.consume() }
                                    } while (event.changes.any { it.pressed })
                                }
                            }
                            .pointerInput(view.size, total) {
                                // Keyed on view size and total, so the reset below uses the
                                // current total; a change in either restarts the detector.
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
                        // Values read here, including pulse on every animation frame, make the
                        // canvas redraw when they change.
                        drawChart(state, view, indicators, markers, crosshair, start, total, priceZoom, priceShift, effRsiFraction, pulse, followLive)
                    }

                    // Two invisible touch strips lie over the axis column, each as wide as
                    // drawChart's 62 dp axisW. The top strip's height fraction is 1 minus the RSI
                    // share minus 0.04, kept within 0.4 to 0.9; for example, a share of 0.22 gives
                    // 0.74.
                    if (view.isNotEmpty()) {
                        // Strip kanan: geser vertikal untuk zoom harga.
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .fillMaxHeight((1f - effRsiFraction - 0.04f).coerceIn(0.4f, 0.9f))
                                .width(62.dp)
                                .pointerInput(Unit) {
                                    // Dragging up (negative dy) zooms in. Example: a 60 px upward
                                    // drag multiplies the zoom by 1.1, and the result stays
                                    // between PRICE_ZOOM_MIN and PRICE_ZOOM_MAX.
                                    detectVerticalDragGestures { _, dy ->
                                        priceZoom = (priceZoom * (1f - dy / 600f)).coerceIn(PRICE_ZOOM_MIN, PRICE_ZOOM_MAX)
                                    }
                                },
                        )
                        // The bottom strip covers the RSI share of the canvas height, at least 40
                        // px, and exists only while an RSI series is shown.
                        if (showRsi) {
                            // Strip kanan bawah: geser vertikal untuk mengubah tinggi panel RSI.
                            Box(
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .width(62.dp)
                                    .height(with(density) { (chartHeightPx * rsiFraction).coerceAtLeast(40f).toDp() })
                                    .pointerInput(Unit) {
                                        // Dragging up grows the RSI pane by the drag's share of
                                        // the canvas height. Example: at a height of 1000 px, a 50
                                        // px upward drag raises 0.22 to 0.27, within the limits
                                        // 0.12 and 0.45.
                                        detectVerticalDragGestures { _, dy ->
                                            rsiFraction = (rsiFraction - dy / chartHeightPx).coerceIn(0.12f, 0.45f)
                                        }
                                    },
                            )
                        }
                    }

                    // Readout of the view's last candle, which includes the live price merge, so C
                    // follows bid or ask.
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

                    // Shown only when entryOverlay produced a y inside the main pane.
                    entryOverlay?.let { y ->
                        val pnl = state.tradePnl ?: 0.0
                        // A missing tradePnl reads as zero and takes the non-negative colour. The
                        // side match ignores case, and any side other than SELL is coloured as a
                        // buy.
                        val isSell = state.tradeSide.equals("SELL", ignoreCase = true)
                        val sideColor = Color(if (isSell) 0xFFEF4444 else 0xFF22C55E)
                        val pnlColor = Color(if (pnl < 0.0) 0xFFDC2626 else 0xFF16A34A)
                        // Koreksi vertikal kecil teks PnL per mata uang.
                        val pnlNudge = when (state.currency.uppercase(Locale.US)) {
                            "IDR" -> (-0.8).dp
                            "USD" -> (-0.2).dp
                            "EUR" -> (-0.7).dp
                            else -> (-0.7).dp
                        }
                        // Moved up by half the 20 dp row height so that the row is centred on the
                        // entry line at y.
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
                            // Tapping the 20 dp box calls onClosePosition; the icon drawn inside
                            // is only 12 dp, so the touch area is larger than the icon.
                            Box(
                                modifier = Modifier
                                    .padding(start = 2.5.dp, end = 2.5.dp)
                                    .size(20.dp)
                                    .clickable { onClosePosition() },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Tombol close: lingkaran putih dengan tanda silang merah.
                                Canvas(Modifier.size(12.dp)) {
                                    // A filled white disc, then a 1 dp grey ring inset by 0.5 dp
                                    // so its stroke stays inside the 12 dp canvas.
                                    drawCircle(Color.White)
                                    drawCircle(
                                        Color(0xFFD1D5DB),
                                        radius = size.minDimension / 2f - 0.5.dp.toPx(),
                                        style = Stroke(1.dp.toPx()),
                                    )
                                    // The two diagonals run between points 3.5 dp in from each
                                    // corner of the square canvas.
                                    val s = size.minDimension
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
            // Counts the candles in the current window, not in the whole list.
            Text(
                text = "${view.size} candle · drag & pinch",
                color = AstroColors.mutedDim,
                fontSize = 9.sp,
            )
            Spacer(Modifier.weight(1f))
            // Uses the state's preformatted entry, sl and tp strings, not the numeric prices the
            // chart draws.
            Text(
                "Entry ${state.entry} · SL ${state.sl} · TP ${state.tp}",
                color = AstroColors.mutedDim,
                fontSize = 9.sp,
            )
        }
    }
}

// ── Chart canvas with a dedicated price axis column ─────────────────────────
//   ┌──────────────────────────────────────────┬─────────┐
//   │ candles + indicators                     │ price   │
//   ├──────────────────────────────────────────┤  axis   │
//   │ RSI sub-pane                             │ column  │
//   └──────────────────────────────────────────┴─────────┘
//   │ time axis ──────────────────────────────────────────│
//  The price scale, the BID/ASK badges and the entry badge sit in the axis
//  column on the right; SL/TP tags sit at the left edge of the plot.
//  Text is drawn on the native canvas with android.graphics.Paint.

private fun DrawScope.drawChart(
    state: DashboardState,
    candles: List<Candle>,
    indicators: ChartIndicators,
    markers: List<ChartMarker>,
    crosshair: Offset?,
    startIndex: Int,
    total: Int,
    priceZoom: Float,
    priceShift: Float,
    rsiFraction: Float,
    pulse: Float,
    followLive: Boolean
) {
    // Returns before drawing anything on an empty window; the code below relies on candles.last(),
    // minOf and maxOf, which need at least one candle.
    if (candles.isEmpty()) return

    val pad       = 6.dp.toPx()
    // When live-following, a gap separates the candles from the price axis;
    // otherwise the candles run up to the axis.
    val gap       = if (followLive) 40.dp.toPx() else 0f
    // The axis column width matches the 62 dp touch strips laid over the right edge in
    // CandleChartOverlay.
    val axisW     = 62.dp.toPx()
    val axisX     = size.width - axisW
    // The candle area stops gap pixels short of the axis column, which leaves room beside the
    // newest candle while following live.
    val rightPad  = axisW + gap
    val topPad    = 30.dp.toPx()
    val bottomPad = 22.dp.toPx()
    // Candle area width, at least 10 px. Example: a width of 1000 px at density 1 gives 1000 - 6 -
    // 62 - 40 = 892 px while following live.
    val chartW    = (size.width - pad - rightPad).coerceAtLeast(10f)
    // Vertical space between the top padding and the time axis, shared by the candle pane, the gap
    // and the RSI pane.
    val totalH    = (size.height - topPad - bottomPad).coerceAtLeast(MIN_CHART_HEIGHT_PX)
    // RSI sub-pane takes rsiFraction of the plot height, within limits.
    val rsiH = if (rsiFraction <= 0f) 0f else (totalH * rsiFraction).coerceIn(36f, totalH * 0.45f)
    // The 9 dp gap exists only when the RSI pane does.
    val rsiGap = if (rsiH > 0f) 9.dp.toPx() else 0f
    val chartH = (totalH - rsiH - rsiGap).coerceAtLeast(MIN_CHART_HEIGHT_PX)
    // The RSI pane starts below the candle pane and the gap. Example: topPad 30, chartH 300 and a
    // gap of 9 give an rsiTop of 339 px.
    val rsiTop = topPad + chartH + rsiGap

    // The raw range is fitted to the window's lows and highs before the references and the zoom
    // change it.
    var min = candles.minOf { it.low }
    var max = candles.maxOf { it.high }
    // Include entry/SL/TP in the fitted range.
    val refs = listOfNotNull(
        state.entryPrice.takeIf { it > 0.0 }?.let { "ENTRY" to it },
        state.slPrice.takeIf { it > 0.0 }?.let { "SL" to it },
        state.tpPrice.takeIf { it > 0.0 }?.let { "TP" to it }
    )
    // References outside the candles widen the range, so their lines are in view at zoom 1 with no
    // shift.
    for ((_, p) in refs) { min = minOf(min, p); max = maxOf(max, p) }
    // A nearly flat range is opened by one price unit so that yOf never divides by a span near
    // zero.
    if (max - min < 0.01) { min -= 0.5; max += 0.5 }
    // Shift the centre by priceShift, then zoom around the new centre.
    val center0 = (min + max) / 2.0
    // Example: min 2000, max 2020, shift 0.1 and zoom 2 give a centre of 2012, a range of 10 and a
    // visible band from 2007 to 2017.
    val center = center0 + priceShift * (max - min)
    // A zoom below PRICE_ZOOM_MIN is treated as the minimum, and the range never falls under 0.02.
    val scaledRange = ((max - min) / priceZoom.coerceAtLeast(PRICE_ZOOM_MIN)).coerceAtLeast(0.02)
    min = center - scaledRange / 2.0
    max = center + scaledRange / 2.0

    // Maps a price to y in the candle pane, with max at topPad and min at topPad + chartH. Prices
    // outside the band map outside the pane, which the callers test before drawing.
    fun yOf(p: Double): Float =
        topPad + ((max - p) / (max - min)).toFloat() * chartH

    // New Paint objects are made on every draw. Several later draws change labelPaint's colour, so
    // each use sets the colour it needs first.
    val labelPaint = Paint().apply {
        color = AstroColors.Muted.toArgb(); textSize = 9.sp.toPx(); typeface = Typeface.DEFAULT
    }
    val refPaint = Paint().apply {
        color = 0xFFFFFFFF.toInt(); textSize = 10.sp.toPx(); typeface = Typeface.DEFAULT
    }

    // Named price level, drawn just left of the axis column.
    fun chartLabel(text: String, price: Double, color: Color) {
        val y = yOf(price)
        // Labels whose price falls outside the candle pane are skipped.
        if (y !in topPad..(topPad + chartH)) return
        labelPaint.color = color.toArgb()
        val s = "$text ${fmt(price)}"
        // Right-aligned so that the text ends 4 dp left of the axis column and sits 2 dp above the
        // price's y.
        drawContext.canvas.nativeCanvas.drawText(s, axisX - labelPaint.measureText(s) - 4.dp.toPx(), y - 2.dp.toPx(), labelPaint)
    }

    // ---- Grid ----------------------------------------------------------------
    val gridColor = Color(0xFF1B222B)
    val axisBg    = Color(0xFF05080D)
    val tickColor = Color(0xFF2B323B)

    // Horizontal price-grid lines across the candle pane.
    val hSteps = (chartH / 34.dp.toPx()).toInt().coerceIn(4, 12)
    for (i in 0..hSteps) {
        val y = topPad + i * chartH / hSteps
        drawLine(color = gridColor, start = Offset(pad, y), end = Offset(axisX, y), strokeWidth = 1f)
    }

    // ---- Candles (before the overlays so lines sit above them) --------------
    val candleSpacing = chartW / candles.size.coerceAtLeast(1)
    // The body takes 62% of the candle spacing and is at least 1.5 px wide, so bodies stay visible
    // when many candles are shown.
    val candleW       = (candleSpacing * 0.62f).coerceAtLeast(1.5f)

    // Each candle is centred in its slot at x = pad + (i + 0.5) × spacing. Example: pad 6, spacing
    // 10 and i 0 give x 11.
    candles.forEachIndexed { i, c ->
        val cx      = pad + (i + 0.5f) * candleSpacing
        // A close equal to the open counts as bullish.
        val bullish = c.close >= c.open
        val color   = if (bullish) AstroColors.Green else AstroColors.Red
        drawLine(color, Offset(cx, yOf(c.high)), Offset(cx, yOf(c.low)), strokeWidth = 1.2.dp.toPx())
        val top = minOf(yOf(c.open), yOf(c.close))
        // The body is at least 1.2 px tall, so a candle whose open equals its close still shows a
        // thin bar.
        val hgt = abs(yOf(c.close) - yOf(c.open)).coerceAtLeast(1.2f)
        drawRect(color, Offset(cx - candleW / 2f, top), Size(candleW, hgt))
    }

    // ---- Indicator overlays ------------------------------------------------
    fun drawSeries(series: List<ChartPoint>, color: Color) {
        // Points are placed by matching their time to a candle in the window, and points outside
        // the window are dropped; each match scans the window from its start.
        val pts = series.mapNotNull { point ->
            val idx = candles.indexOfFirst { it.time == point.time }
            // x uses the same slot centres as the candles, so the lines pass over the candle
            // centres.
            if (idx < 0) null else Offset(pad + (idx + 0.5f) * chartW / candles.size, yOf(point.value))
        }
        // Consecutive kept points are joined, so a series with fewer than two points in the window
        // draws nothing.
        for (i in 1 until pts.size) drawLine(color, pts[i - 1], pts[i], strokeWidth = 1.2.dp.toPx())
    }
    // Series are drawn in this order, and later ones lie over earlier ones where they cross.
    drawSeries(indicators.emaFast, Color(0xFF38BDF8))
    drawSeries(indicators.emaSlow, Color(0xFFFB923C))
    drawSeries(indicators.emaMid, Color(0xFFE879F9))
    drawSeries(indicators.vwap, Color(0xFF22D3EE))
    drawSeries(indicators.donchianHigh, Color(0xCCF59E0B))
    drawSeries(indicators.donchianLow, Color(0xCCF59E0B))

    // Value labels for the latest VWAP and range values, placed at the right end of the candle
    // area.
    indicators.latestVwap?.let { chartLabel("VWAP", it, Color(0xFF22D3EE)) }
    indicators.donchianHigh.lastOrNull()?.let { chartLabel("RANGE ↑", it.value, Color(0xFFF59E0B)) }
    indicators.donchianLow.lastOrNull()?.let { chartLabel("RANGE ↓", it.value, Color(0xFFF59E0B)) }
    // Swing levels draw a dashed line only inside the pane, and chartLabel makes its own pane
    // check.
    indicators.swingHigh?.let {
        val y = yOf(it)
        if (y in topPad..(topPad + chartH)) drawLine(Color(0xAAFFD84D), Offset(pad, y), Offset(axisX, y), strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f))
        chartLabel("SWING ↑", it, Color(0xFFFFD84D))
    }
    indicators.swingLow?.let {
        val y = yOf(it)
        if (y in topPad..(topPad + chartH)) drawLine(Color(0xAAFFD84D), Offset(pad, y), Offset(axisX, y), strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f))
        chartLabel("SWING ↓", it, Color(0xFFFFD84D))
    }
    // Trigger lines are drawn only when the matching Donchian series is empty, so range lines and
    // trigger lines never appear together on the same side.
    if (indicators.donchianHigh.isEmpty()) {
        indicators.buyTrigger?.let {
            val y = yOf(it)
            if (y in topPad..(topPad + chartH)) drawLine(Color(0xAA3DDC97), Offset(pad, y), Offset(axisX, y), strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f))
            chartLabel("BUY TRIG", it, AstroColors.Green)
        }
    }
    if (indicators.donchianLow.isEmpty()) {
        indicators.sellTrigger?.let {
            val y = yOf(it)
            if (y in topPad..(topPad + chartH)) drawLine(Color(0xAAFF5C69), Offset(pad, y), Offset(axisX, y), strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f))
            chartLabel("SELL TRIG", it, AstroColors.Red)
        }
    }

    // The label for the breakout high sits 2 dp above its line and the label for the low sits 10
    // dp below its line, both at the left edge.
    indicators.breakoutHigh?.let {
        val y = yOf(it)
        drawLine(Color(0xCC3DDC97), Offset(pad, y), Offset(axisX, y), strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 4f), 0f))
        drawContext.canvas.nativeCanvas.drawText("BO↑ ${fmt(it)}", pad + 3.dp.toPx(), y - 2.dp.toPx(), labelPaint.apply { color = AstroColors.Green.toArgb() })
    }
    indicators.breakoutLow?.let {
        val y = yOf(it)
        drawLine(Color(0xCCFF5C69), Offset(pad, y), Offset(axisX, y), strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 4f), 0f))
        drawContext.canvas.nativeCanvas.drawText("BO↓ ${fmt(it)}", pad + 3.dp.toPx(), y + 10.dp.toPx(), labelPaint.apply { color = AstroColors.Red.toArgb() })
    }

    // ---- Dedicated right axis column (on top of grid) ----------------------
    drawRect(color = axisBg, topLeft = Offset(axisX, 0f), size = Size(axisW, size.height))
    // The axis column background is painted after the grid, candles and overlays, so anything
    // reaching past axisX is covered before the numerals and badges go on top.
    drawLine(tickColor, Offset(axisX, 0f), Offset(axisX, size.height), strokeWidth = 1f)

    // ---- RSI sub-pane (zones, midline, line, readout) ----------------------
    if (rsiH > 0f) {
        // Fills the full width from 1 dp above rsiTop to the bottom of the canvas, hiding whatever
        // was drawn there before; the time labels drawn later sit on this fill.
        drawRect(axisBg, Offset(0f, rsiTop - 1.dp.toPx()), Size(size.width, size.height - rsiTop + 1.dp.toPx()))
        // The RSI plot begins 15 dp further in than the candles, so RSI x positions are spread
        // over a narrower width than the candle slots.
        val rsiPlotLeft = pad + 15.dp.toPx()
        drawLine(gridColor, Offset(rsiPlotLeft, rsiTop), Offset(pad + chartW, rsiTop), strokeWidth = 1f)

        // X of the candle with the given time, spread over the RSI plot width.
        fun rsiX(t: Long): Float? {
            // Matches times the same way drawSeries does, but spreads them from rsiPlotLeft to the
            // end of the candle area; unmatched times return null and are skipped.
            val idx = candles.indexOfFirst { it.time == t }
            if (idx < 0) return null
            val w = pad + chartW - rsiPlotLeft
            return rsiPlotLeft + (idx + 0.5f) * w / candles.size
        }

        // RSI scale + zone levels. 70/30 = overbought/oversold; 50 = midline;
        // 100/0 = bounds.
        listOf(100 to Color(0x88FF5C69), 70 to Color(0x88FF5C69), 50 to Color(0x88FFFFFF), 30 to Color(0x883DDC97), 0 to Color(0x883DDC97)).forEach { (lvl, col) ->
            val y = rsiTop + (100f - lvl) / 100f * rsiH
            // Level y grows downward from rsiTop, with 100 at the top and 0 at rsiTop + rsiH.
            // Example: an rsiH of 100 px puts 70 at rsiTop + 30.
            drawLine(col, Offset(rsiPlotLeft, y), Offset(axisX, y), strokeWidth = 0.8.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f))
            val txt = lvl.toString()
            // Level numbers go in the axis column, and labelPaint takes each level's colour.
            drawContext.canvas.nativeCanvas.drawText(txt, axisX + 5.dp.toPx(), y + 3.dp.toPx(), labelPaint.apply { color = col.toArgb() })
        }
        // RSI line, joining consecutive points.
        val pts = mutableListOf<Offset>()
        for (p in indicators.rsi) {
            val x = rsiX(p.time) ?: continue
            // RSI values are clamped to 0 to 100 so that an out-of-range value stays inside the
            // pane.
            pts += Offset(x, rsiTop + (100.0 - p.value.coerceIn(0.0, 100.0)).toFloat() / 100f * rsiH)
        }
        for (i in 1 until pts.size) drawLine(Color(0xFFB58CFF), pts[i - 1], pts[i], strokeWidth = 1.5.dp.toPx())
        // Readout of the latest RSI at the top of the pane, in the axis column.
        indicators.latestRsi?.let {
            drawContext.canvas.nativeCanvas.drawText("RSI ${fmt(it)}", axisX + 5.dp.toPx(), rsiTop + 9.dp.toPx(), labelPaint.apply { color = 0xFFB58CFF.toInt() })
        }
    }

    // ---- Horizontal line at the last close (within the candle pane) --------
    val lastClose = candles.last().close
    // Line at the view's last close, which after the merge in CandleChartOverlay is the live price
    // whenever bid or ask is set.
    val lastY = yOf(lastClose)
    if (lastY in topPad..(topPad + chartH)) {
        drawLine(Color(0xCC3DDC97), Offset(pad, lastY), Offset(axisX, lastY), strokeWidth = 1.2.dp.toPx())
    }

    // ---- Price scale numerals in the axis column ---------------------------
    labelPaint.color = 0xFFFFFFFF.toInt()
    // One numeral per grid line, running from max at the top line to min at the bottom. Example:
    // max 2017, min 2007 and 10 steps give 2017.00, 2016.00 and so on down to 2007.00.
    for (i in 0..hSteps) {
        val y = topPad + chartH * i / hSteps
        val v = max - (max - min) * i / hSteps
        drawContext.canvas.nativeCanvas.drawText(fmt(v), axisX + 5.dp.toPx(), y + 3.dp.toPx(), labelPaint)
    }

    // Bid and ask lines appear only for positive prices whose y lies inside the candle pane.
    if (state.bid > 0) { val yb = yOf(state.bid); if (yb in topPad..(topPad + chartH)) drawLine(Color(0xAA22C55E), Offset(pad, yb), Offset(axisX, yb), strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f)) }
    if (state.ask > 0) { val ya = yOf(state.ask); if (ya in topPad..(topPad + chartH)) drawLine(Color(0xDDEF4444), Offset(pad, ya), Offset(axisX, ya), strokeWidth = 1.4.dp.toPx()) }

    // Price badge in the axis column, centred on y (defaults to the price's own Y).
    fun axisBadge(text: String, price: Double, color: Color, y: Float? = null) {
        // Zero or negative prices draw no badge, and a badge whose centre leaves the pane is
        // skipped as well.
        if (price <= 0.0) return
        val cy = y ?: yOf(price)
        if (cy !in topPad..(topPad + chartH)) return
        val h = 15.dp.toPx()
        // The badge is 15 dp tall and inset 2 dp inside the axis column.
        drawRoundRect(color, Offset(axisX + 2.dp.toPx(), cy - h / 2f), Size(axisW - 4.dp.toPx(), h), cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()))
        drawContext.canvas.nativeCanvas.drawText(fmt(price), axisX + 5.dp.toPx(), cy + 3.4.dp.toPx(), labelPaint.apply { this.color = 0xFFFFFFFF.toInt() })
    }

    // BID/ASK badges; when they would overlap, push them apart.
    val bidY = yOf(state.bid)
    val askY = yOf(state.ask)
    // When the two y values are under 18 dp apart, the bid badge is drawn 9 dp higher and the ask
    // badge 9 dp lower than their lines, in deeper colours. Example: at density 1, bidY 200 and
    // askY 205 give badges at 191 and 214.
    if (abs(bidY - askY) < 18.dp.toPx()) {
        axisBadge("BID", state.bid, Color(0xFF1F7A57), bidY - 9.dp.toPx())
        axisBadge("ASK", state.ask, Color(0xFF8F2E38), askY + 9.dp.toPx())
    } else {
        axisBadge("BID", state.bid, Color(0xFF166534))
        axisBadge("ASK", state.ask, Color(0xFF991B1B))
    }

    // Estimated P&L shown next to SL/TP. Entry is shown only on the right axis.
    val lot = state.lot.replace(',', '.').toDoubleOrNull() ?: 0.01

    // The lot text may use a comma as its decimal mark, and text that cannot be parsed falls back
    // to 0.01. units is lot × 100, so "0,05" gives 5.
    val units = lot * 100.0

    // SELL in any case flips the sign, so a falling price reads as a gain.
    val sign = if (state.tradeSide.equals("SELL", true)) -1.0 else 1.0

    // Signed estimated P&L at the given price, or empty without an entry.
    fun estimate(price: Double): String {
        // With no entry or a non-positive unit count the suffix is empty, and the tag shows only
        // the label and the price.
        if (state.entryPrice <= 0.0 || units <= 0.0) return ""
        // Example: a BUY with entry 2000, TP 2010 and 5 units gives +50, shown as (≈+$50.00); an
        // SL of 1995 gives (≈-$25.00).
        val v = sign * (price - state.entryPrice) * units
        return "  (≈" + (if (v >= 0) "+$" else "-$") + fmt(abs(v)) + ")"
    }

    // Lines and tags are drawn only for references whose y lies inside the candle pane.
    refs.forEach { (label, p) ->
        val y = yOf(p)
        if (y in topPad..(topPad + chartH)) {
            // Entry takes the side colour, while SL and TP have fixed colours.
            val c = when (label) {
                "ENTRY" -> if (state.tradeSide.equals("SELL", true)) Color(0xFFEF4444) else Color(0xFF22C55E)
                "SL" -> Color(0xFFB91C1C)
                else -> Color(0xFF047857)
            }
            drawLine(c, Offset(pad, y), Offset(axisX, y), strokeWidth = 1.dp.toPx())
            // Entry gets a badge in the axis column, and only while a trade is open; SL and TP get
            // tags at the left edge instead.
            if (label == "ENTRY") {
                if (!state.noTrade) {
                    var ey = y
                    val badgeH = 15.dp.toPx()
                    val clearance = badgeH + 1.dp.toPx()
                    // Recomputes where the BID/ASK badges were drawn, using the same 18 dp test
                    // and 9 dp offsets as above.
                    val tight = abs(bidY - askY) < 18.dp.toPx()
                    val bidBadgeY = if (tight) bidY - 9.dp.toPx() else bidY
                    val askBadgeY = if (tight) askY + 9.dp.toPx() else askY
                    // Bands taken by the BID/ASK badges; the entry badge is nudged out of them.
                    val taken = mutableListOf<Pair<Float, Float>>()
                    // Each visible badge blocks a band of one badge height plus 1 dp on each side
                    // of its centre.
                    if (state.bid > 0.0 && bidBadgeY in topPad..(topPad + chartH)) taken += (bidBadgeY - clearance) to (bidBadgeY + clearance)
                    if (state.ask > 0.0 && askBadgeY in topPad..(topPad + chartH)) taken += (askBadgeY - clearance) to (askBadgeY + clearance)
                    if (taken.isNotEmpty()) {
                        val merged = mutableListOf<Pair<Float, Float>>()
                        // Bands are sorted and overlapping ones merged, so stepping out of one
                        // band cannot land inside a neighbour that overlaps it.
                        for (band in taken.sortedBy { it.first }) {
                            val last = merged.lastOrNull()
                            if (last != null && band.first <= last.second) {
                                merged[merged.lastIndex] = last.first to maxOf(last.second, band.second)
                                continue
                            }
                            merged += band
                        }
                        // At most four moves are made, each placing ey just past the nearer edge
                        // of the band it is in. Example: band 84 to 116 and ey 110 give 116.5,
                        // since the bottom edge is 6 px away and the top edge is 26 px away.
                        for (attempt in 0 until 4) {
                            val hit = merged.firstOrNull { ey >= it.first && ey <= it.second } ?: break
                            ey = if (ey - hit.first <= hit.second - ey) hit.first - 0.5f else hit.second + 0.5f
                        }
                    }
                    // A badge pushed out of the pane is not drawn at all.
                    if (ey in topPad..(topPad + chartH)) {
                        drawRoundRect(c, Offset(axisX + 2.dp.toPx(), ey - badgeH / 2f), Size(axisW - 4.dp.toPx(), badgeH), cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()))
                        drawContext.canvas.nativeCanvas.drawText(fmt(p), axisX + 5.dp.toPx(), ey + 3.4.dp.toPx(), labelPaint.apply { color = 0xFFFFFFFF.toInt() })
                    }
                }
            } else {
                // SL and TP tags read like "SL 1995.00 (≈-$25.00)". Each tag is sized to its text
                // plus 8 dp and centred on its line.
                val txt = "$label ${fmt(p)}${estimate(p)}"
                val lw = refPaint.measureText(txt) + 8.dp.toPx(); val lh = 19.dp.toPx()
                drawRoundRect(c, Offset(pad + 2.dp.toPx(), y - lh / 2f), Size(lw, lh), cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()))
                drawContext.canvas.nativeCanvas.drawText(txt, pad + 4.dp.toPx(), y + 3.5.dp.toPx(), refPaint.apply { color = 0xFFFFFFFF.toInt() })
            }
        }
    }

    // ---- Time axis ---------------------------------------------------------
    val tfmt = SimpleDateFormat("HH:mm", Locale.US)
    // Between 4 and 8 steps, one per 70 dp of candle area, which gives steps + 1 time labels.
    val vSteps = (chartW / 70.dp.toPx()).toInt().coerceIn(4, 8)
    for (i in 0..vSteps) {
        val x   = pad + chartW * i / vSteps
        // Candle index for each label, rounded down. Example: 90 candles and 4 steps pick 0, 22,
        // 44, 66 and 89, so the first and last candles always get a label.
        val idx = ((candles.size - 1) * i) / vSteps
        val tmark = candles[idx].time
        labelPaint.color = 0xFFFFFFFF.toInt()
        // Candle time is in seconds while Date takes milliseconds; the HH:mm text uses the
        // device's default time zone.
        val s = tfmt.format(Date(tmark * 1000L))
        val tw = labelPaint.measureText(s)
        // The last label is right-aligned to end at the edge of the candle area, and the others
        // start at their x.
        drawContext.canvas.nativeCanvas.drawText(s, if (i == vSteps) x - tw else x, size.height - 4.dp.toPx(), labelPaint)
    }

    // ---- Crosshair (price + time readouts) ---------------------------------
    crosshair?.let { c ->
        if (c.x in pad..(pad + chartW) && c.y in topPad..(topPad + chartH)) {
            // The crosshair is drawn only for a tap inside the candle pane; taps on the RSI pane
            // or the axes draw nothing.
            drawLine(Color(0xAAFFFFFF), Offset(c.x, topPad), Offset(c.x, topPad + chartH), strokeWidth = 1f)
            drawLine(Color(0xAAFFFFFF), Offset(pad, c.y), Offset(pad + chartW, c.y), strokeWidth = 1f)
            // Inverse of yOf: turns the tapped y back into a price.
            val crossP = max - ((c.y - topPad) / chartH) * (max - min)
            // Finds the tapped candle from the slot width, clamped to the window; that candle's
            // date and time are shown at the top left of the pane.
            val idx = (((c.x - pad) / candleSpacing).toInt()).coerceIn(0, candles.size - 1)
            val info = candles[idx]
            drawContext.canvas.nativeCanvas.drawText(fmt(crossP), pad + chartW + 5.dp.toPx(), c.y - 3.dp.toPx(), labelPaint.apply { color = 0xFFFFFFFF.toInt() })
            drawContext.canvas.nativeCanvas.drawText(SimpleDateFormat("dd/MM HH:mm", Locale.US).format(Date(info.time * 1000L)), pad + 4.dp.toPx(), topPad + 14.dp.toPx(), labelPaint.apply { color = 0xFFFFFFFF.toInt() })
        }
    }

    // ---- Trade state markers ----------------------------------------------
    fun xOfMarkerTime(t: Long): Float? {
        // Markers are placed at the slot centre of the candle with the same time; markers outside
        // the window get null and are skipped.
        val idx = candles.indexOfFirst { it.time == t }
        return if (idx < 0) null else pad + (idx + 0.5f) * chartW / candles.size
    }

    // The latest marker is the last one in the list, and it is compared with == below.
    val latestMarker = markers.lastOrNull()
    // Every marker gets a static dot. The pulse is drawn only on the latest
    // marker, and only while a trade is active.
    for (m in markers) {
        val x = xOfMarkerTime(m.time) ?: continue
        val y = yOf(m.entry)
        if (y !in topPad..(topPad + chartH)) continue
        // The first ring grows from 4 dp to 20 dp as pulse goes from 0 to 1, while its alpha falls
        // from 0.6 to 0.
        if (!state.noTrade && m == latestMarker) {
            drawCircle(
                Color(0xFFFFD84D).copy(alpha = (1f - pulse) * 0.60f),
                radius = 4.dp.toPx() + 16.dp.toPx() * pulse,
                center = Offset(x, y),
                style = Stroke(width = 2.dp.toPx())
            )
            // The second ring runs 0.45 of a cycle ahead, wrapped by % 1. Example: pulse 0.7 gives
            // phase 0.15, a radius of 3 + 1.65 dp and an alpha of about 0.27.
            drawCircle(Color(0xFFFFD84D).copy(alpha = (1f - ((pulse + 0.45f) % 1f)) * 0.32f), radius = 3.dp.toPx() + 11.dp.toPx() * ((pulse + 0.45f) % 1f), center = Offset(x, y), style = Stroke(width = 1.5.dp.toPx()))
        }
        // The solid 3.5 dp dot is drawn after the rings, so it stays on top of them.
        drawCircle(Color(0xFFFFD84D), radius = 3.5.dp.toPx(), center = Offset(x, y))
    }
}

/**
 * Two decimals with Locale.US, so the decimal mark is a dot whatever the device locale. Example:
 * 2012.5 gives "2012.50".
 */
private fun fmt(v: Double): String = "%.2f".format(Locale.US, v)
