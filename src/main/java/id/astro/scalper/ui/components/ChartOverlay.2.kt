/*
 * Draws an interactive candle chart with pinch price zoom, vertical price shift, bar panning and a
 * long-press crosshair, and places a live/history badge, a visible-count chip and a strategy menu
 * on top of it. CandleChartOverlay keeps all view state in remembered Compose state. Gesture
 * callbacks change that state, and the Canvas passes the current values to drawChart on each
 * redraw. A reset token from outside is recorded the first time it is seen, and each later new
 * token clears zoom, shift and crosshair and returns to live. LiveBadge holds no state and shows
 * only the liveness and counts it is given.
 */
package id.astro.scalper.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.ChartIndicators
import id.astro.scalper.data.DashboardState
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun CandleChartOverlay(
    state: DashboardState,
    view: List<Candle?>,
    indicators: ChartIndicators,
    markers: List<SignalMarker>,
    windowStart: Int,
    windowTotal: Int,
    chartResetPx: id.astro.scalper.sensor.AstroSensor.ChartResetPx? = null,
) {
    // Number of bars the chart shows. It starts at 48, and the pan maths below divide the chart
    // width by it to get the width of one bar.
    var visibleCount by remember { mutableIntStateOf(48) }
    var endIndex by remember { mutableIntStateOf(0) } // bar-index offset from the right (pan)

    // 1) ANIMATED SMOOTH SCROLL BAR + COORDINATE LOCK
    var visibleCountFloat by remember { mutableFloatStateOf(48f) }
    var endIndexFloat by remember { mutableFloatStateOf(0f) }
    // Each time the target changes, this effect is cancelled and restarts, animating from the
    // current float value. A quick second change therefore continues from mid-animation instead of
    // jumping.
    LaunchedEffect(visibleCount) {
        animate(
            initialValue = visibleCountFloat,
            targetValue = visibleCount.toFloat(),
        ) { value, _ ->
            visibleCountFloat = value
        }
    }
    LaunchedEffect(endIndex) {
        animate(
            initialValue = endIndexFloat,
            targetValue = endIndex.toFloat(),
        ) { value, _ ->
            endIndexFloat = value
        }
    }

    // Live vs scrolled-to-history. The badge follows candle age rather than
    // the followLive flag alone.
    var followLive by remember { mutableStateOf(true) }
    // Computed again only when the candle list or the age value changes, so the badge tracks
    // candle age and does not follow panning.
    val liveness = remember(state.candles, state.codeAgeSec) {
        id.astro.scalper.ui.Liveness.of(state)
    }
    // These start at 0 and are set by onSizeChanged once the Canvas is laid out. Pan maths that
    // run earlier see a zero width.
    var chartWidth by remember { mutableFloatStateOf(0f) }
    var chartHeightPx by remember { mutableFloatStateOf(0f) }
    // Fixed share of the chart height passed on to drawChart as effRsiFraction.
    val rsiFraction by remember { mutableFloatStateOf(0.22f) }
    var crosshair by remember { mutableStateOf<Offset?>(null) }
    var showStrategyMenu by remember { mutableStateOf(false) }

    // 2) SMOOTH ZOOM & PAN GESTURE INTEGRATION
    var priceZoom by remember { mutableFloatStateOf(1f) }
    var priceShift by remember { mutableFloatStateOf(0f) }

    // 3) ANIMATED PREDICTION PULSE
    val infinite = rememberInfiniteTransition(label = "pred-pulse")
    // Swings between 0.6 and 1 over 1400 ms and then reverses, so each full cycle takes 2800 ms.
    // Every frame hands a new value to drawChart.
    val pulse by infinite.animateFloat(
        initialValue = 0.6f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400), repeatMode = RepeatMode.Reverse,
        ), label = "pred-pulse-a",
    )

    // Chart auto-fit reset: zero zoom + zero pan + clear crosshair + return to
    // live whenever the reset token changes. The saveable token counter keeps
    // this to one shot per change.
    var lastResetToken by rememberSaveable { mutableStateOf(-1f) }
    LaunchedEffect(chartResetPx?.token) {
        // A null reset source or a null token does nothing. Because the state is saveable, a token
        // that was already handled does not fire again after the activity is recreated.
        val tok = chartResetPx?.token ?: return@LaunchedEffect
        if (tok == lastResetToken) return@LaunchedEffect
        // First observation seeds lastResetToken without firing a reset
        // (the host may already be broadcasting at the first emit).
        if (lastResetToken == -1f) {
            lastResetToken = tok
            return@LaunchedEffect
        }
        lastResetToken = tok
        priceZoom = 1f
        priceShift = 0f
        crosshair = null
        followLive = true
    }

    // First absolute bar index handed to drawChart. For example, windowStart 200 with a pan of 5
    // bars gives 205.
    val start = windowStart + endIndex
    val total = windowTotal
    val effRsiFraction = rsiFraction

    Box(modifier = Modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .background(AstroColors.Surface1.copy(alpha = 0.35f))
                .onSizeChanged {
                    chartWidth = it.width.toFloat()
                    chartHeightPx = it.height.toFloat()
                }
                .pointerInput(windowTotal) {
                    // The detector is keyed on windowTotal, so it restarts with the new total
                    // whenever the window grows. visibleCount and chartWidth are state and are
                    // read fresh on each event.
                    detectTransformGestures(
                        onGesture = { centroid, pan, zoom, _ ->
                            // Vertical scaling transformation (price zoom)
                            priceZoom = (priceZoom * zoom).coerceIn(0.1f, 10f)
                            priceShift += pan.y

                            // Horizontal scrolling transformation (time scroll)
                            if (abs(pan.x) > 2f) {
                                // One bar's width in pixels. For example, 960 px / 48 bars = 20
                                // px.
                                val barW = chartWidth / visibleCount
                                // Pan deltas arrive per pointer event. At 20 px bars, a 45 px move
                                // rounds to 2 bars, and a move under 10 px rounds to 0 and is
                                // dropped.
                                val deltaBars = (pan.x / barW).roundToInt()
                                // Limits the pan so the window never scrolls past the oldest bar.
                                // With windowTotal 100 and 48 visible the maximum is 52, and with
                                // windowTotal 30 the maximum becomes 0.
                                endIndex = (endIndex + deltaBars)
                                    .coerceIn(0, (windowTotal - visibleCount).coerceAtLeast(0))
                            }
                        },
                    )
                }
                .pointerInput(Unit) {
                    // A double tap resets only the price scale. It leaves the horizontal pan, the
                    // crosshair and the live flag unchanged.
                    detectTapGestures(
                        onDoubleTap = {
                            // Instantly reset custom zoom and shift bounds
                            priceZoom = 1f
                            priceShift = 0f
                        },
                    )
                }
                .pointerInput(Unit) {
                    // The crosshair drag starts after a long press, so a plain drag or pinch stays
                    // with the transform detector above. Consuming each change marks the drag as
                    // handled. Ending a drag leaves the crosshair on its last point, while a
                    // cancelled drag removes it.
                    detectDragGesturesAfterLongPress(
                        onDrag = { change, _ ->
                            crosshair = change.position
                            change.consume()
                        },
                        onDragEnd = { /* keep crosshair for last-read */ },
                        onDragCancel = { crosshair = null },
                    )
                },
        ) {
            // Gets a snapshot of the current zoom, shift, crosshair, pulse and window position.
            // Any change to one of these state values makes the Canvas draw again.
            drawChart(
                state,
                view,
                indicators,
                markers,
                crosshair,
                start,
                total,
                priceZoom,
                priceShift,
                effRsiFraction,
                pulse,
                followLive,
            )
        }

        // LIVE / HISTORY badge — mirrors the design's "● LIVE · 5m" tag.
        LiveBadge(
            isLive = liveness.isLive,
            timeframeLabel = state.timeframeLabel,
            centerWindowTotal = windowTotal,
            visibleCount = visibleCount,
        )

        // STRATEGY menu
        StrategyMenuOverlay(
            state,
            show = showStrategyMenu,
            onToggle = {
                showStrategyMenu = !showStrategyMenu
            },
            onSelect = {
                StrategyRegistry.getByName(it)?.activate(it)
                showStrategyMenu = false
            },
        )
    }
}

/**
 * Locale.US keeps the decimal separator a dot on every device, for example 1234.567 becomes
 * "1234.57".
 */
private fun fmt(v: Double): String = String.format(Locale.US, "%.2f", v)

// ---------------------------------------------------------------------------
// LIVE / HISTORY badge
// ---------------------------------------------------------------------------

@Composable
private fun LiveBadge(
    isLive: Boolean,
    timeframeLabel: String,
    centerWindowTotal: Int,
    visibleCount: Int,
) {
    // The badge fills the whole chart area so that the two chips can be aligned to its top corners
    // without affecting the chart layout.
    Box(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .align(Alignment.TopStart)
                .padding(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(
                    (if (isLive) AstroColors.Lime else AstroColors.Amber)
                        .copy(alpha = 0.14f)
                )
                .padding(horizontal = 7.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A small dot in the same lime or amber colour as the label. Its size comes only from
            // the 3 dp padding, because it has no content.
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (isLive) AstroColors.Lime else AstroColors.Amber)
                    .padding(3.dp),
            )
            Spacer(Modifier.width(4.dp))
            // Lime with "LIVE" when the candles are fresh, otherwise amber with "HISTORY". Both
            // are followed by the timeframe label.
            Text(
                text = if (isLive) "LIVE · $timeframeLabel" else "HISTORY · $timeframeLabel",
                color = if (isLive) AstroColors.Lime else AstroColors.Amber,
                fontFamily = AstroFont,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // visible-candle count chip top-right.
        Box(
            Modifier.align(Alignment.TopEnd).padding(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(AstroColors.Bg.copy(alpha = 0.55f))
                .padding(horizontal = 6.dp, vertical = 1.dp),
        ) {
            // The shown count is capped at the window size, so 48 visible bars in a 30-bar window
            // reads "30/30".
            Text(
                text = "${visibleCount.coerceAtMost(centerWindowTotal)}/${centerWindowTotal}",
                color = AstroColors.Dim,
                fontFamily = AstroFont,
                fontSize = 8.sp,
            )
        }
    }
}
