/*
 * Renders the main dashboard from one DashboardState snapshot and a strategy list, and hands every
 * user action back through callbacks for power, trade actions, chart opening and strategy-detail
 * loading. DashboardScreen stacks the header rows and then four cards: equity, active strategies,
 * open position and recent log. Tiles in the strategies card get their look from visualFor.
 * Tapping a tile stores the selection locally and asks the caller for details, and the detail
 * dialog prefers that JSON over the StrategyItem fields. The position card works out stop-loss and
 * take-profit progress from live bid and ask, and the log card tags, colours and trims the newest
 * entries. Apart from the pulse animation, the only local mutable state is the selected strategy
 * and the config-section toggle.
 */
package id.astro.scalper.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.DashboardState
import id.astro.scalper.data.LogEntry
import id.astro.scalper.data.StrategyItem
import id.astro.scalper.data.money
import id.astro.scalper.data.signedMoney
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.components.PageHeader
import id.astro.scalper.ui.components.Sparkline
import id.astro.scalper.ui.components.StatusRow
import id.astro.scalper.ui.components.WeekStrip
import id.astro.scalper.ui.icons.AstroIcons
import id.astro.scalper.ui.theme.AstroColors
import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONObject

/**
 * Accent for a strategy that has met some but not all of its conditions, reused for the card
 * border, the badge and the dialog's ratio text.
 */
private val WaitingOrange = Color(0xFFF59E0B)
/**
 * Accent for a strategy missing at most one condition (WAITING_NEAR). It outranks WaitingOrange
 * when the card border is chosen.
 */
private val NearReadyYellow = Color(0xFFFACC15)
/**
 * Accent of the Breakeven button, shown once breakeven is enabled.
 */
private val BeSilver = Color(0xFFC0C6CF)

// Main dashboard: header, status row, week strip, an optional account-switching banner,
// and the card column below.
@Composable
fun DashboardScreen(
    state: DashboardState,
    strategies: List<StrategyItem>,
    onPower: () -> Unit,
    onTradeAction: (String, String) -> Unit,
    onOpenChart: () -> Unit,
    strategyDetail: JSONObject? = null,
    onStrategyDetail: (String) -> Unit = {},
    onCloseStrategyDetail: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize().padding(start = 11.dp, end = 14.dp)) {
        PageHeader("ASTRo Scalper", "Automated Scalping-Trading Robot", onPower)
        // The account mode is shown only when connectionLabel equals exactly "Connected". The same
        // comparison drives the connected flag, so any other label, even one that differs only in
        // casing, hides the mode and shows the disconnected look.
        StatusRow(
            if (state.connectionLabel == "Connected") state.accountMode else "",
            state.connectionLabel,
            state.brokerTime,
            state.wibTime,
            state.connectionLabel == "Connected",
        )
        WeekStrip(state.activeDay)
        // The banner appears only while switchingAccount is true. A blank switchingText falls back
        // to the built-in message, so the banner never shows an empty line.
        if (state.switchingAccount) {
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF1A1A1F))
                    .border(1.dp, Color(0xFF333333), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    Modifier.size(14.dp), color = AstroColors.green, strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = state.switchingText.ifBlank { "Menghubungkan ke akun baru…" },
                    color = Color(0xFFAAAAAA), fontSize = 12.sp,
                )
            }
        }
        // Below a height breakpoint the card sequence scrolls; otherwise the cards stay
        // pinned to the top with a weighted spacer taking the spare space at the bottom.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Below 620dp the same card sequence sits inside a vertical scroll container. The two
            // branches list the cards separately, so a card added or reordered in one branch has
            // to be changed in the other as well, or the layout will differ by screen height.
            if (maxHeight < 620.dp) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    Spacer(Modifier.height(12.dp))
                    EquityCard(state)
                    Spacer(Modifier.height(12.dp))
                    ActiveStrategiesCard(strategies, state, strategyDetail, onStrategyDetail, onCloseStrategyDetail)
                    Spacer(Modifier.height(12.dp))
                    OpenPositionCard(state, onTradeAction, onOpenChart)
                    Spacer(Modifier.height(12.dp))
                    LogTicker(state)
                    Spacer(Modifier.height(12.dp))
                }
            } else {
                Column(Modifier.fillMaxSize()) {
                    Spacer(Modifier.height(12.dp))
                    EquityCard(state)
                    Spacer(Modifier.height(12.dp))
                    ActiveStrategiesCard(strategies, state, strategyDetail, onStrategyDetail, onCloseStrategyDetail)
                    Spacer(Modifier.height(12.dp))
                    OpenPositionCard(state, onTradeAction, onOpenChart)
                    Spacer(Modifier.height(12.dp))
                    LogTicker(state)
                    // The weighted spacer takes the leftover height so the cards stay packed at
                    // the top. The scrolling branch ends with a fixed 12dp spacer instead.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

// The equity card: the equity balance, today's profit and percentage, the daily loss limit
// bar, and the deposit, withdraw and net row.
@Composable
private fun EquityCard(state: DashboardState) {
    AstroCard(
        padding = 11.dp,
    ) {
        Column {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column {
                    Text("Equity", color = AstroColors.Muted, fontSize = 11.sp)
                    // The equity amount is formatted by money() with the account currency, so the
                    // symbol and grouping come from that helper rather than from this card.
                    Text(
                        money(state.equity, state.currency),
                        color = AstroColors.TextStrong,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 29.sp,
                        letterSpacing = (-0.6).sp,
                    )
                }
                Column(
                    horizontalAlignment = Alignment.End,
                ) {
                    Text("Hari Ini P/L", color = AstroColors.Muted, fontSize = 11.sp)
                    // Zero profit counts as a gain and is coloured green. signedMoney adds the
                    // sign, so the colour and the sign always agree.
                    Text(
                        signedMoney(state.dailyProfit, state.currency),
                        color = if (state.dailyProfit >= 0.0) AstroColors.Green else AstroColors.Red,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 18.sp,
                    )
                    // A "+" is added only for zero or positive values; negative values already
                    // carry their minus from the format. Locale.US keeps a dot as the decimal
                    // separator, so 1.234 becomes "+1.23%" and -0.5 becomes "-0.50%".
                    val pctSign = if (state.dailyProfitPct >= 0.0) "+" else ""
                    Text(
                        "${pctSign}${"%.2f".format(Locale.US, state.dailyProfitPct)}%",
                        color = AstroColors.TextStrong,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            Spacer(Modifier.height(2.dp))
            // The sparkline takes the raw equityHistory values. Its fill fades from a translucent
            // green to transparent.
            Sparkline(
                values = state.equityHistory,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp),
                fillTop = Color(0x443DDC97),
                fillBottom = Color.Transparent,
            )
            Spacer(Modifier.height(1.dp))

            // Batas Loss Harian
            val unlimitedLoss = state.dailyLossLimit <= 0.0
            // A limit of zero or less means no daily limit. In that case the loss shown is today's
            // loss, taken as the negated profit and clamped at zero: a profit of -12.5 shows 12.5,
            // and a profit of +3 shows 0. This value is used only in the unlimited text.
            val lossUsed = if (unlimitedLoss) (-state.dailyProfit).coerceAtLeast(0.0) else state.dailyLossLeft
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The left label and the right amount are pushed to opposite edges by
                // SpaceBetween. The amount's format depends on unlimitedLoss, as the comment below
                // explains.
                Text("Batas Loss Harian", color = AstroColors.Muted, fontSize = 10.5.sp)
                // The limited case shows dailyLossLeft as given, while the unlimited case shows
                // the amount derived from today's profit.
                Text(
                    text = if (unlimitedLoss) {
                        "${money(lossUsed, state.currency)} / ∞"
                    } else {
                        "${money(state.dailyLossLeft, state.currency)} / " +
                            money(state.dailyLossLimit, state.currency)
                    },
                    color = AstroColors.Muted,
                    fontSize = 10.5.sp,
                )
            }
            Spacer(Modifier.height(3.dp))
            // The bar shows how much of the limit is still left. The else branch runs only when
            // the limit is above zero, so it never divides by zero. With a limit of 100, 30 left
            // gives 0.3 (gold), 15 left gives 0.15 (red) and 60 left is green. Values outside 0..1
            // are clamped, and the unlimited case draws an empty bar.
            val fraction = if (unlimitedLoss) {
                0f
            } else {
                (state.dailyLossLeft / state.dailyLossLimit).coerceIn(0.0, 1.0).toFloat()
            }
            // The checks run from the lowest threshold up, so exactly 0.2 is red and exactly 0.5
            // is gold.
            val barColor = when {
                unlimitedLoss -> AstroColors.MutedDim
                fraction <= 0.2f -> AstroColors.Red
                fraction <= 0.5f -> AstroColors.Gold
                else -> AstroColors.Green
            }
            // The outer box is the dark track, clipped so the fill inherits the rounded ends.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFF262B32)),
            ) {
                // The fill width is the fraction of the track width. A fraction of 0 leaves only
                // the track visible.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fraction)
                        .background(barColor),
                )
            }

            Spacer(Modifier.height(4.dp))
            // Deposit / Withdraw / Net row
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The three columns share the row width by weights 1, 1.1 and 1.1. Each is limited
                // to one line, so long amounts are cut rather than wrapped.
                Text(
                    text = "💰 Deposit: ${money(state.deposit, state.currency)}",
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                Text(
                    text = "💸 Withdraw: ${money(state.withdraw, state.currency)}",
                    color = AstroColors.Gold,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1.1f),
                    maxLines = 1,
                )
                // A net of zero is coloured green, the same rule as the daily profit. The text is
                // end-aligned to close the row.
                Text(
                    text = "📈 Net: ${signedMoney(state.net, state.currency)}",
                    color = if (state.net >= 0.0) AstroColors.Green else AstroColors.Red,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1.1f),
                    maxLines = 1,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

// Works out the visual state of a strategy row from the bot state,
// and draws the small ready/waiting badge.

@Composable
private fun StrategyReadyBadge(text: String, color: Color) {
    // Both the tint and the outline come from the single colour passed in, at alpha 0.12 and 0.55.
    // The badge therefore follows whatever card-border colour the caller chose.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.12f))
            .border(1.dp, color.copy(alpha = 0.55f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        Text(
            text,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The order of the when-branches sets the priority: an inactive strategy beats everything, then
 * bot stopped, market closed, in position, ready signal, partial conditions and finally scanning.
 * A strategy counts as in position only while a trade is open. If the state names the trade's
 * strategy, only the item with that name (case-insensitive) qualifies. If no name is given, the
 * item's own inPosition flag decides.
 */
private fun visualFor(strategy: StrategyItem, state: DashboardState): StrategyVisualState {
    val inPosition = !state.noTrade &&
        (if (state.tradeStrategy.isBlank()) strategy.inPosition
        else strategy.name.equals(state.tradeStrategy, ignoreCase = true))
    // met and total select between the two waiting states. met 4 of 5 gives WAITING_NEAR and met 3
    // of 5 gives WAITING. met above 0 with total 0 also gives WAITING, since the near check needs
    // a positive total.
    val vs = when {
        !strategy.active -> StrategyVisual.DISABLED
        state.botStopped -> StrategyVisual.STOPPED
        state.marketClosed -> StrategyVisual.CLOSED
        inPosition -> StrategyVisual.IN_POSITION
        strategy.hasSignal -> StrategyVisual.READY
        strategy.met > 0 ->
            if (strategy.total > 0 && strategy.total - strategy.met <= 1) StrategyVisual.WAITING_NEAR
            else StrategyVisual.WAITING
        else -> StrategyVisual.SCANNING
    }
    // Both waiting states share one label. The met/total counts appear only when total is
    // positive, for example "Waiting (3/5)".
    val label = when (vs) {
        StrategyVisual.IN_POSITION -> "In Position"
        StrategyVisual.READY -> "Ready"
        StrategyVisual.WAITING, StrategyVisual.WAITING_NEAR ->
            if (strategy.total > 0) "Waiting (${strategy.met}/${strategy.total})" else "Waiting"
        StrategyVisual.SCANNING -> "Scanning"
        StrategyVisual.STOPPED -> "Bot Stopped"
        StrategyVisual.CLOSED -> "Market Closed"
        StrategyVisual.DISABLED -> "Inactive / Off"
    }
    // Active direction drives colour: SELL -> red, otherwise green.
    val direction = if (inPosition) state.tradeSide else strategy.signalSide
    // In position the trade side decides the colour, otherwise the strategy's signalSide does,
    // even when there is no signal. The result only affects the IN_POSITION and READY branches
    // below, and any side other than SELL, including blank, falls to green.
    val isSell = direction.equals("SELL", ignoreCase = true)
    val onColor = if (isSell) AstroColors.red else AstroColors.green
    val containerColor = if (isSell) Color(0xFF2A171A) else Color(0xFF17251F)
    // In every branch the third and fifth arguments are the same colour. Only ready and
    // in-position tiles take their colour from the trade direction; all other states use fixed
    // accents.
    return when (vs) {
        StrategyVisual.IN_POSITION, StrategyVisual.READY ->
            StrategyVisualState(vs, label, onColor, containerColor, onColor)
        StrategyVisual.WAITING ->
            StrategyVisualState(vs, label, WaitingOrange, Color(0xFF2A2114), WaitingOrange)
        StrategyVisual.WAITING_NEAR ->
            StrategyVisualState(vs, label, NearReadyYellow, Color(0xFF2D2A10), NearReadyYellow)
        // These four states share one muted look. The tile tells them apart only by label and
        // italic style.
        StrategyVisual.SCANNING, StrategyVisual.STOPPED, StrategyVisual.CLOSED,
        StrategyVisual.DISABLED -> StrategyVisualState(
            vs, label, AstroColors.muted, Color(0xFF1B1F24), AstroColors.muted
        )
    }
}

/**
 * The tiles follow this fixed name order. Names are matched exactly and with case, so any other
 * spelling is left off the card.
 */
private val dashboardOrder = listOf("Niejar", "Nathan", "Rauza", "Cheva", "Aries", "Cancer", "Virgo", "Libra")

@Composable
private fun ActiveStrategiesCard(
    strategies: List<StrategyItem>,
    state: DashboardState,
    strategyDetail: JSONObject?,
    onStrategyDetail: (String) -> Unit,
    onCloseStrategyDetail: () -> Unit,
) {
    // Strategies are picked in dashboardOrder sequence, and any strategy whose name is not in the
    // list is dropped. If no name matches at all, the incoming list is used as given. The result
    // is capped at 8, which is two rows of four. With duplicate names only the first item is
    // taken.
    val shown = dashboardOrder
        .mapNotNull { wanted -> strategies.firstOrNull { it.name == wanted } }
        .ifEmpty { strategies }
        .take(8)
    // The visual states are computed once per composition and shared by the counts, the border
    // choice and each tile, so all of them agree.
    val visuals = shown.associateWith { visualFor(it, state) }
    // The selected strategy survives recomposition but is not keyed to the list. It is cleared
    // only through closeDetail.
    var selected by remember { mutableStateOf<StrategyItem?>(null) }
    // It counts both READY and IN_POSITION tiles and feeds the
    // "n/total" badge.
    val readyCount = visuals.values.count { it.visual == StrategyVisual.READY || it.visual == StrategyVisual.IN_POSITION }
    // anyWaitingNear is checked before anyWaiting, so one nearly-ready tile turns the whole card
    // yellow instead of orange.
    val anyWaitingNear = visuals.values.any { it.visual == StrategyVisual.WAITING_NEAR }
    val anyWaiting = visuals.values.any { it.visual == StrategyVisual.WAITING || it.visual == StrategyVisual.WAITING_NEAR }
    // SELL readiness is found by comparing each tile's border with AstroColors.red. This depends
    // on visualFor giving exactly that colour to ready or in-position SELL tiles.
    val anyReadySell = visuals.values.any { (it.visual == StrategyVisual.READY || it.visual == StrategyVisual.IN_POSITION) && it.cardBorder == AstroColors.red }
    // Readiness outranks waiting. If any ready tile is a SELL the border is red, even when other
    // ready tiles are BUY: one BUY ready and one SELL in position give red. With nothing ready or
    // waiting, the default border is used.
    val cardBorderColor = when {
        readyCount > 0 -> if (anyReadySell) AstroColors.red else AstroColors.green
        anyWaitingNear -> NearReadyYellow
        anyWaiting -> WaitingOrange
        else -> AstroColors.border
    }
    // The total is clamped to at least 1, so an empty list shows "0/1 Siap" rather than a zero
    // total.
    val totalStrats = shown.size.coerceAtLeast(1)
    // Status colours are softened to 65% alpha for the outer border. The default border colour is
    // kept as it is.
    val dashCardBorder = if (cardBorderColor != AstroColors.border) cardBorderColor.copy(alpha = 0.65f) else AstroColors.border
    // closeDetail clears the local selection and tells the caller. The dialog's dismiss request
    // and its close button both go through it, so the two never get out of step.
    fun closeDetail() {
        selected = null
        onCloseStrategyDetail()
    }
    AstroCard(border = dashCardBorder, padH = 11.dp) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Strategi Aktif", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                StrategyReadyBadge("$readyCount/$totalStrats Siap", cardBorderColor)
            }
            Spacer(Modifier.height(7.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // Tiles are laid out four to a row. The last row is padded by the spacers at the
                // end of this block.
                shown.chunked(4).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { strategy ->
                            val visual = visuals.getValue(strategy)
                            // Ready and in-position tiles draw white text on their tinted
                            // background. All other states use their accent colour for the text.
                            val textColor = if (visual.visual == StrategyVisual.READY || visual.visual == StrategyVisual.IN_POSITION) Color.White else visual.accent
                            // The tap callback is given backendKey, not the display name. The
                            // dialog also matches the incoming JSON against this key.
                            val strategyKey = strategy.backendKey
                            // The selection is set before details are requested. This lets the
                            // dialog open at once with the StrategyItem values while
                            // strategyDetail is still on its way.
                            val openStrategy = {
                                selected = strategy
                                onStrategyDetail(strategyKey)
                            }
                            // Keyed on visual, so the draw lambda is rebuilt only when the tile's
                            // look changes. It captures visual.cardBorder as its fill colour.
                            val drawTopWave = remember(visual) {
                                // Draws a thin wave along the top edge, easing in and out over the first and last 16% of the width.
                                val onDraw: DrawScope.() -> Unit = {
                                    val r = 6.dp.toPx()
                                    val left = r
                                    val right = size.width - r
                                    if (right > left) {
                                        // The wave spans from 6dp to width minus 6dp, matching the
                                        // tile's corner radius, so it stays on the straight part
                                        // of the top edge. Tiles 12dp wide or narrower draw
                                        // nothing. The curve runs from 1dp down to 5dp below the
                                        // top.
                                        val baseY = 1.dp.toPx()
                                        val peakY = 5.dp.toPx()
                                        // Inside the first and last 16% of the span the depth
                                        // follows a quarter sine. At t = 0.08 this gives sin(0.5 ×
                                        // π/2) ≈ 0.707, so y ≈ 1 + 4 × 0.707 ≈ 3.83dp. At t = 0
                                        // and t = 1 it gives 1dp, and in the middle it is 5dp.
                                        val edge = 0.16f
                                        val path = Path()
                                        // The path starts on the top edge and traces the curve. It
                                        // then returns to the top edge at the right end and
                                        // closes, so the filled shape is the band between the edge
                                        // and the curve.
                                        path.moveTo(left, 0f)
                                        val steps = 40
                                        // 0..40 is inclusive, so there are 41 points and the last
                                        // one lies exactly on the right end.
                                        for (i in 0..steps) {
                                            val t = i.toFloat() / steps
                                            val x = (right - left) * t + left
                                            val curve = when {
                                                t < edge -> sin(t / edge * (Math.PI / 2.0)).toFloat()
                                                t > 1f - edge -> sin((1f - t) / edge * (Math.PI / 2.0)).toFloat()
                                                else -> 1f
                                            }
                                            val y = (peakY - baseY) * curve + baseY
                                            path.lineTo(x, y)
                                            // The path is closed only after the final point has
                                            // been added. Closing any earlier would cut the band
                                            // short.
                                            if (i == steps) {
                                                path.lineTo(right, 0f)
                                                path.close()
                                            }
                                        }
                                        drawPath(path = path, color = visual.cardBorder)
                                    }
                                }
                                onDraw
                            }
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(44.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(visual.background)
                                    .border(1.dp, visual.cardBorder.copy(alpha = 0.65f), RoundedCornerShape(6.dp))
                                    .clickable(onClick = openStrategy)
                            ) {
                                // The Canvas is placed before the text column, so the wave is
                                // drawn underneath the labels.
                                Canvas(Modifier.matchParentSize(), drawTopWave)
                                Column(
                                    Modifier
                                        .fillMaxSize()
                                        .padding(start = 9.dp, top = 6.dp, end = 4.dp, bottom = 4.dp),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        Text(strategy.name, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
                                        // The direction arrow appears only in the READY state. It
                                        // points up unless signalSide is exactly "SELL".
                                        if (visual.visual == StrategyVisual.READY) {
                                            val isUp = strategy.signalSide != "SELL"
                                            Text(if (isUp) "▲" else "▼", color = if (isUp) AstroColors.green else AstroColors.red, fontSize = 10.sp, fontWeight = FontWeight.Bold, lineHeight = 10.sp)
                                        }
                                    }
                                    Text(
                                        visual.label,
                                        color = textColor,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontStyle = if (visual.visual == StrategyVisual.SCANNING || visual.visual == StrategyVisual.STOPPED || visual.visual == StrategyVisual.CLOSED) FontStyle.Italic else FontStyle.Normal,
                                        lineHeight = 10.sp,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                        // Weighted spacers fill the missing slots so tiles in a short last row
                        // keep the same width. With 6 strategies the second row holds 2 tiles and
                        // 2 spacers.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
    // The dialog is composed whenever a strategy is selected. Its visual state is recomputed from
    // the current state, so the label follows live updates while the dialog is open.
    selected?.let { strategy ->
        val visual = visualFor(strategy, state)
        val strategyKey = strategy.backendKey
        // Keyed by strategyKey, so opening another strategy starts with the config section
        // collapsed.
        var showConfig by remember(strategyKey) { mutableStateOf(false) }
        // Detail JSON is used only if its name is blank or equals this strategy's backendKey.
        // Detail left over from a strategy opened earlier is ignored, and the dialog falls back to
        // the StrategyItem values until matching detail arrives.
        val detailOwner = strategyDetail?.takeIf { detail ->
            val ownerName = detail.optString("name")
            ownerName.isBlank() || ownerName == strategy.backendKey
        }
        val detailIndicators = detailOwner?.optJSONArray("indicators")
        // The server values override the item's counts, and the item's counts serve as defaults
        // when the keys are missing.
        val met = detailOwner?.optInt("met", strategy.met) ?: strategy.met
        val total = detailOwner?.optInt("total", strategy.total) ?: strategy.total
        val direction = detailOwner?.optJSONObject("direction")
        val allowedSidesJson = direction?.optJSONArray("allowed_sides")
        // Allowed sides from the JSON are upper-cased with Locale.ROOT, so "buy" and "BUY" compare
        // the same below.
        val rawAllowedSides = buildList {
            if (allowedSidesJson != null) {
                for (i in 0 until allowedSidesJson.length()) add(allowedSidesJson.optString(i, "").uppercase(Locale.ROOT))
            }
        }
        // Blank entries are dropped. An empty result falls back to the item's own allowedSides.
        val allowedSides = rawAllowedSides.filter { it.isNotBlank() }.ifEmpty { strategy.allowedSides }
        // optDouble gives NaN for a missing or non-numeric key. The takeIf turns NaN into null, so
        // the item's trigger is used instead.
        val buyTrigger = direction?.optDouble("buy_trigger")?.takeIf { !it.isNaN() } ?: strategy.buyTrigger
        val sellTrigger = direction?.optDouble("sell_trigger")?.takeIf { !it.isNaN() } ?: strategy.sellTrigger
        val ema = direction?.optDouble("ema")?.takeIf { !it.isNaN() } ?: strategy.ema
        val activeSide = direction?.optString("active_side").orEmpty().uppercase(Locale.ROOT)
        // The side comes from the first source that has one: an open trade on this strategy
        // (matched by name), then a live signal, then the server's active side, then a single
        // allowed side. An empty result means both sides stay visible below.
        val preciseSide = when {
            !state.noTrade && strategy.name.equals(state.tradeStrategy, ignoreCase = true) -> state.tradeSide.uppercase(Locale.ROOT)
            strategy.hasSignal && strategy.signalSide.isNotBlank() -> strategy.signalSide.uppercase(Locale.ROOT)
            activeSide.isNotBlank() -> activeSide
            allowedSides.size == 1 -> allowedSides[0]
            else -> ""
        }
        val configMap = detailOwner?.optJSONObject("config")
        // In the JSON branch the count is the array length, so entries that are not objects still
        // count but are skipped when rows are drawn.
        val indicatorCount = detailIndicators?.length() ?: strategy.indicators.size
        // Blank names are filtered out before take(3), so they never use up one of the three
        // blocker slots.
        val blockers = if (detailIndicators != null) buildList {
            for (i in 0 until detailIndicators.length()) {
                val item = detailIndicators.optJSONObject(i) ?: continue
                if (!item.optBoolean("ok", false)) add(item.optString("name", ""))
            }
        } else {
            strategy.indicators.filterNot { it.ok }.map { it.name }
        }.filter { it.isNotBlank() }.take(3)
        // Full conditions win first: met 5 of 5 gives "Signal siap (5/5)". Otherwise up to three
        // failing indicator names are joined with " + " and followed by the count. If nothing has
        // failed but detail has arrived, the visual label is shown; without detail, a loading
        // text.
        val statusDetail = when {
            met >= total && total > 0 -> "Signal siap ($met/$total)"
            blockers.isNotEmpty() -> "Menunggu ${blockers.joinToString(" + ")} ($met/$total)"
            detailOwner != null -> visual.label
            else -> "Memuat detail..."
        }
        // One allowed side gives a one-direction label, none means the direction is not known yet,
        // and two or more give the dual-side label.
        val directionLabel = when {
            allowedSides.size == 1 && allowedSides[0] == "BUY" -> "LONG ONLY"
            allowedSides.size == 1 && allowedSides[0] == "SELL" -> "SHORT ONLY"
            allowedSides.isEmpty() -> "MENUNGGU ARAH"
            else -> "DUAL SIDE"
        }
        // Triggers and EMA are shown with two decimals and a dot separator whatever the device
        // locale. A missing value shows "-".
        val buyText = buyTrigger?.let { "%.2f".format(Locale.US, it) } ?: "-"
        val sellText = sellTrigger?.let { "%.2f".format(Locale.US, it) } ?: "-"
        val emaText = ema?.let { "%.2f".format(Locale.US, it) } ?: "-"
        // Config rows from the JSON keep the object's key iteration order, and each value is
        // turned into text with toString. Without JSON the item's own config pairs are used.
        val configRows = if (configMap != null) buildList {
            val keys = configMap.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                add(key to configMap.opt(key).toString())
            }
        } else strategy.config
        // An exact preciseSide shows only that side. When it is blank, a side shows if it is
        // allowed or if no sides are known: allowed [BUY, SELL] shows both, and an empty list also
        // shows both.
        val showBuy = preciseSide == "BUY" || (preciseSide.isBlank() && (allowedSides.isEmpty() || "BUY" in allowedSides))
        val showSell = preciseSide == "SELL" || (preciseSide.isBlank() && (allowedSides.isEmpty() || "SELL" in allowedSides))
        AlertDialog(
            onDismissRequest = ::closeDetail,
            confirmButton = { TextButton(onClick = ::closeDetail) { Text("Tutup", color = AstroColors.gold) } },
            title = { Text(strategy.name, color = AstroColors.textStrong, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Text(visual.label, color = if (visual.visual == StrategyVisual.READY || visual.visual == StrategyVisual.IN_POSITION) Color.White else visual.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(statusDetail, color = AstroColors.muted, fontSize = 11.sp)
                    // The stage falls back from the JSON to the item, and then to "-". optString
                    // returns an empty string when the key is missing, which the ifBlank chain
                    // catches.
                    Text("$strategyKey · XAUUSD · ${(detailOwner?.optString("stage") ?: "").ifBlank { strategy.stage.ifBlank { "-" } }}", color = AstroColors.mutedDim, fontSize = 10.sp)
                    Text((detailOwner?.optString("description") ?: "").ifBlank { strategy.description }, color = AstroColors.muted, fontSize = 11.sp)
                    // This hint remains until detail whose name fits this strategy arrives.
                    if (detailOwner == null) Text("Memuat detail dari server...", color = AstroColors.mutedDim, fontSize = 10.sp)
                    // The direction box is shown only when there is at least one allowed side or
                    // trigger to show.
                    if (allowedSides.isNotEmpty() || buyTrigger != null || sellTrigger != null) {
                        Box(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0x263B82F6)).border(1.dp, Color(0x8060A5FA), RoundedCornerShape(6.dp)).padding(8.dp)
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text("ARAH YANG DITUNGGU: $directionLabel", color = Color(0xFF93C5FD), fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                                if (showBuy) Text("BUY: close > $buyText", color = AstroColors.text, fontSize = 10.5.sp)
                                if (showSell) Text("SELL: close < $sellText", color = AstroColors.text, fontSize = 10.5.sp)
                                Text("EMA: $emaText", color = AstroColors.muted, fontSize = 10.sp)
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("Cek Indikator", color = Color(0xFF60A5FA), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                        // For example, 5/5 is green, 4/5 is yellow, 2/5 is orange and 0/5 is
                        // muted.
                        val ratioColor = when {
                            met == total && total > 0 -> AstroColors.green
                            total - met <= 1 -> NearReadyYellow
                            met > 0 -> WaitingOrange
                            else -> AstroColors.muted
                        }
                        Text("$met/$total OK", color = ratioColor, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                    }
                    // Rows from the server are preferred. The item's indicators are used only when
                    // there is no JSON array or it is empty.
                    if (detailIndicators != null && indicatorCount > 0) {
                        for (i in 0 until indicatorCount) {
                            val item = detailIndicators.optJSONObject(i) ?: continue
                            val ok = item.optBoolean("ok", false)
                            val value = item.optString("value", "")
                            // "detail" is read first and "desc" second. If both are blank the
                            // value is used unless it is "-". Failing all three, a fixed text is
                            // chosen from the ok flag.
                            val rawDetail = item.optString("detail", "").ifBlank { item.optString("desc", "") }
                            val detailText = when {
                                rawDetail.isNotBlank() -> rawDetail
                                value.isNotBlank() && value != "-" -> value
                                ok -> "kondisi terpenuhi"
                                else -> "belum ada kondisi"
                            }
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(5.dp)).background(if (ok) Color(0x1A22C55E) else Color(0x1AEF4444)).border(1.dp, if (ok) Color(0x6622C55E) else Color(0x55EF4444), RoundedCornerShape(5.dp)).padding(horizontal = 8.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(if (ok) "✓" else "✕", color = if (ok) AstroColors.green else AstroColors.red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(7.dp))
                                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                    Text(item.optString("name", "Indikator"), color = if (ok) AstroColors.green else AstroColors.red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    // The row text is cut down to the side this strategy is
                                    // waiting on, using indicatorTextForSide.
                                    Text(indicatorTextForSide(detailText, preciseSide), color = AstroColors.muted, fontSize = 10.sp)
                                }
                            }
                        }
                    } else {
                        // In the fallback rows the value is shown only when it is present and not
                        // "-", and it is likewise cut down to the chosen side.
                        strategy.indicators.forEach { indicator ->
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(5.dp)).background(if (indicator.ok) Color(0x1A22C55E) else Color(0x1AEF4444)).padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(if (indicator.ok) "✓" else "✕", color = if (indicator.ok) AstroColors.green else AstroColors.red, fontSize = 12.sp)
                                Spacer(Modifier.width(7.dp))
                                Text(indicator.name, color = if (indicator.ok) AstroColors.green else AstroColors.red, fontSize = 11.sp)
                                if (indicator.value.isNotBlank() && indicator.value != "-") {
                                    Text(indicatorTextForSide(indicator.value, preciseSide), color = AstroColors.muted, fontSize = 10.sp)
                                }
                            }
                        }
                    }
                    // The header row toggles showConfig. The section starts collapsed and shows at
                    // most 16 entries when open.
                    if (configRows.isNotEmpty()) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(5.dp))
                                .clickable { showConfig = !showConfig }
                                .padding(vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Parameter Config", color = Color(0xFF60A5FA), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.weight(1f))
                            Text(if (showConfig) "▾" else "▸", color = Color(0xFF60A5FA), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                        if (showConfig) {
                            configRows.take(16).forEach { (key, value) ->
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                    Text(key, color = AstroColors.muted, fontSize = 10.sp)
                                    Text(value, color = AstroColors.gold, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                                }
                            }
                        }
                    }
                }
            },
            containerColor = AstroColors.card,
        )
    }
}

// The open-position card of the dashboard screen.

@Composable
private fun OpenPositionCard(
    state: DashboardState,
    onTradeAction: (String, String) -> Unit,
    onOpenChart: () -> Unit
) {
    AstroCard(
        border = if (!state.noTrade && (state.tradePnl ?: 0.0) >= 0.0) {
            Color(0xFF2F7C5B)
        } else if (!state.noTrade) {
            Color(0xFF7C343C)
        } else {
            AstroColors.border
        },
        padding = 11.dp
    ) {
        Column {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Posisi Terbuka", color = AstroColors.textStrong, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.weight(1f))
                if (state.noTrade) {
                    // The cooldown pill appears only when there is no trade and time remains. 125
                    // seconds shows as "Cooldown 02:05".
                    if (state.cooldownRemainingSec > 0) {
                        val mm = state.cooldownRemainingSec / 60
                        val ss = state.cooldownRemainingSec % 60
                        HeaderPill("Cooldown ${String.format(Locale.US, "%02d:%02d", mm, ss)}", AstroColors.muted)
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                    HeaderPill("No Trade", AstroColors.muted)
                } else {
                    // The pill shows the side, plus " - strategy" when a strategy name is set. It
                    // is green only for exactly "BUY"; any other side is red.
                    HeaderPill(buildString {
                        append(state.tradeSide)
                        if (state.tradeStrategy.isNotBlank()) append(" - ${state.tradeStrategy}")
                    }, if (state.tradeSide == "BUY") AstroColors.green else AstroColors.red)
                    Spacer(modifier = Modifier.width(4.dp))
                    HeaderPill("M5 ${state.candleCountdown}", AstroColors.gold)
                }
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = state.tradeSymbol, color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(4.dp))
            Column {
                Text(text = "Floating PnL:", color = AstroColors.muted, fontSize = 10.5.sp)
                // With no trade the P/L shows "-" in muted colour. Otherwise null is shown as
                // zero, and zero counts as a gain.
                Text(
                    text = if (state.noTrade) "-" else (state.tradePnl ?: 0.0).signedMoney(state.currency),
                    color = if (state.noTrade) AstroColors.muted else if ((state.tradePnl ?: 0.0) >= 0.0) AstroColors.green else AstroColors.red,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 16.sp
                )
            }

            Spacer(modifier = Modifier.height(9.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Non-positive prices show "--" so an empty quote does not appear as 0.00. The
                // weights set each column's share of the row.
                TradeColumn("Ask", if (state.ask > 0) state.ask.formatPrice() else "--", AstroColors.red, Modifier.weight(0.95f))
                TradeColumn("Bid", if (state.bid > 0) state.bid.formatPrice() else "--", AstroColors.green, Modifier.weight(0.95f))
                TradeColumn("Entry", state.entry, AstroColors.textStrong, Modifier.weight(1f))
                TradeColumn("Lot", state.lot, AstroColors.textStrong, Modifier.weight(0.56f))
                // The SL bar gets a 5dp end inset to keep its track apart from the TP bar beside
                // it.
                TradeProgressColumn("SL", state.sl, slFraction(state), AstroColors.red, Modifier.weight(1.28f), 5.dp)
                TradeProgressColumn("TP", state.tp, tpFraction(state), AstroColors.green, Modifier.weight(1.28f))
            }

            Spacer(modifier = Modifier.height(7.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The button can be tapped only while a trade is open, and it is highlighted once
                // breakeven is enabled. It pulses when the stop-loss is closer than 0.6 to a valid
                // entry: entry 2350.00 with SL 2350.40 pulses, and SL 2349.00 does not.
                TradeButton("Breakeven", Modifier.weight(1f), !state.noTrade, state.beEnabled, BeSilver, state.beEnabled && state.entryPrice > 0 && state.slPrice > 0 && abs(state.slPrice - state.entryPrice) < 0.6) { onTradeAction("sl-be", "Breakeven dikirim") }
                // The trailing button is highlighted when trailing is enabled and pulses once it
                // has been triggered. It is disabled while no trade is open.
                TradeButton("◉ Trailing Stop", Modifier.weight(1.18f), !state.noTrade, state.trailingEnabled, AstroColors.gold, state.trailingTriggered) { onTradeAction("trailing", "Trailing Stop dikirim") }
                // The chart button is a fixed 37×34dp white box, so it takes no weight from the
                // row. The icon keeps its own colours because the tint is Unspecified.
                Box(
                    modifier = Modifier.width(37.dp).height(34.dp).clip(RoundedCornerShape(9.dp)).background(Color.White).clickable { onOpenChart() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(AstroIcons.candleChart, contentDescription = "Chart", modifier = Modifier.size(23.dp), tint = Color.Unspecified)
                }
                // The close button is never highlighted. It only turns from disabled to enabled
                // when a trade is open.
                TradeButton("Tutup Order", Modifier.weight(1.1f), enabled = !state.noTrade, accent = AstroColors.red) { onTradeAction("close", "Tutup order dikirim") }
            }
        }
    }
}

// Fraction of the way from entry to stop-loss; 0 unless the open trade is losing.
private fun slFraction(state: DashboardState): Float {
    // Any missing trade, entry or stop-loss price gives an empty bar.
    if (state.noTrade || state.entryPrice <= 0 || state.slPrice <= 0) return 0f
    val pnl = state.tradePnl ?: 0.0
    // The bar fills only while the trade is losing, so a P/L of zero or above leaves it empty.
    if (pnl >= 0) return 0f
    // A BUY is measured against bid and a SELL against ask. For a BUY with entry 100, SL 90 and
    // bid 97: (100 − 97) / (100 − 90) = 0.3. Results beyond the stop-loss are clamped to 1.
    val price = if (state.tradeSide == "BUY") state.bid else state.ask
    if (price <= 0) return 0f
    val frac = if (state.tradeSide == "BUY") {
        (state.entryPrice - price) / (state.entryPrice - state.slPrice)
    } else {
        (price - state.entryPrice) / (state.slPrice - state.entryPrice)
    }
    return frac.toFloat().coerceIn(0f, 1f)
}

// Fraction of the way from entry to take-profit; 0 unless the open trade is winning.
private fun tpFraction(state: DashboardState): Float {
    // The same guards as slFraction, but for the take-profit price.
    if (state.noTrade || state.entryPrice <= 0 || state.tpPrice <= 0) return 0f
    val pnl = state.tradePnl ?: 0.0
    // The bar fills only while the trade is winning, so a P/L of zero or below leaves it empty.
    if (pnl <= 0) return 0f
    val price = if (state.tradeSide == "BUY") state.bid else state.ask
    if (price <= 0) return 0f
    // For a SELL with entry 100, TP 90 and ask 96: (100 − 96) / (100 − 90) = 0.4. Prices beyond
    // the take-profit are clamped to 1.
    val frac = if (state.tradeSide == "BUY") {
        (price - state.entryPrice) / (state.tpPrice - state.entryPrice)
    } else {
        (state.entryPrice - price) / (state.entryPrice - state.tpPrice)
    }
    return frac.toFloat().coerceIn(0f, 1f)
}

// ── Small composables ────────────────────────────────────────────────────────

@Composable
private fun HeaderPill(text: String, color: Color) {
    // The same tinting as StrategyReadyBadge but with a slightly lighter fill, so all header pills
    // share one look whatever colour is passed in.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.1f))
            .border(1.dp, color.copy(alpha = 0.55f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(text = text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * A new formatter is made for each call, and the separators are forced regardless of the device
 * locale, so 2345.6 becomes "2,345.60". The symbols are assigned back because the getter hands out
 * a copy.
 */
private fun Double.formatPrice(): String = DecimalFormat("#,##0.00")
    .apply { decimalFormatSymbols = decimalFormatSymbols.apply { decimalSeparator = '.'; groupingSeparator = ',' } }
    .format(this)

/**
 * The label sits above the value, each limited to one line. The caller's modifier carries the row
 * weight.
 */
@Composable
private fun TradeColumn(
    label: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = label, color = AstroColors.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(3.dp))
        Text(text = value, color = valueColor, fontSize = 12.sp, fontWeight = FontWeight.Normal, maxLines = 1)
    }
}

// Draws a labelled progress bar: the label and a track filled by the fraction
// share a row, and the value line sits below it.
@Composable
private fun TradeProgressColumn(
    label: String,
    value: String,
    fraction: Float,
    color: Color,
    modifier: Modifier = Modifier,
    endInset: Dp = 0.dp,
) {
    // The column takes its width from the caller's weight, and the bar grows to fill whatever
    // space the label leaves.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = label,
                color = AstroColors.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Spacer(Modifier.width(3.dp))
            // The end inset is padded before the height and clip, so it shrinks the visible track
            // itself. The inner 2dp padding keeps the fill clear of the border.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = endInset)
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF0B0E12))
                    .border(1.dp, AstroColors.muted.copy(alpha = 0.75f), RoundedCornerShape(4.dp))
                    .padding(2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                if (fraction > 0f) {
                    // The fill is skipped at zero, and the fraction is clamped again, so values
                    // outside 0..1 from any caller stay inside the track.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fraction.coerceIn(0f, 1f))
                            .clip(RoundedCornerShape(2.dp))
                            .background(color),
                    )
                }
            }
        }
        Spacer(Modifier.height(3.dp))
        Text(
            text = value,
            color = AstroColors.textStrong,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
        )
    }
}

// One log row: time stamp, an optional status icon, an optional moon icon, then the cleaned text.
@Composable
private fun LogLine(entry: LogEntry) {
    // Sell and buy are checked only when the entry pattern matches. The red stop-loss flag is
    // dropped whenever the breakeven check already matched, so one line never gets both markers.
    val isEntry = Regex("", RegexOption.IGNORE_CASE).containsMatchIn(entry.text)
    val isSell = isEntry && Regex("", RegexOption.IGNORE_CASE).containsMatchIn(entry.text)
    val isBuy = isEntry && Regex("", RegexOption.IGNORE_CASE).containsMatchIn(entry.text)
    val hasBeSl = entry.text.contains("", ignoreCase = true)
    val hasRedSl = hasBeSl.not() && entry.text.contains("Hit SL", ignoreCase = true)

    // The branches run in order, so a breakeven match beats sell, sell beats buy, and the red
    // stop-loss flag comes last. An icon is drawn only when the chosen string is not empty.
    val logIcon = when {
        hasBeSl -> ""
        isSell -> ""
        isBuy -> ""
        hasRedSl -> ""
        else -> ""
    }
    // Anything that is not breakeven, sell or buy falls through to red.
    val iconColor = when {
        hasBeSl -> AstroColors.green
        isSell -> AstroColors.red
        isBuy -> AstroColors.green
        else -> AstroColors.red
    }
    // The cleaned text is what is shown, what the market-closed check reads and what logColor
    // colours.
    val cleanText = entry.text.replace(Regex(""), "").trim()
    // The moon icon is added only when the cleaned text starts with the market-closed phrase,
    // whatever its case.
    val isMarketClosed = cleanText.startsWith("Market Closed", ignoreCase = true)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("[${entry.time}] ", color = AstroColors.textStrong, fontSize = 10.sp, maxLines = 1)
        if (logIcon.isNotEmpty()) {
            Text(logIcon, color = iconColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.width(3.dp))
        }
        if (isMarketClosed) {
            MoonIcon(color = AstroColors.muted)
            Spacer(Modifier.width(3.dp))
        }
        Text(cleanText, color = logColor(cleanText), fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

// Reduces an indicator text to the part that concerns the given side (BUY or SELL).
private fun indicatorTextForSide(raw: String, side: String): String {
    // Leading and trailing spaces are trimmed first, and blank input is returned unchanged.
    val text = raw.trim()
    if (text.isBlank()) return text
    val wantedSide = side.uppercase()
    val combined = Regex("", RegexOption.IGNORE_CASE)
    // A structured match is used only when it has more than five group values. Group 1 is the
    // current value, group 2 the BUY threshold and group 5 the SELL threshold.
    val match = combined.find(text)?.takeIf { it.groupValues.size > 5 }
    if (match != null) {
        var seq = match.groupValues[1]
        val buyLow = match.groupValues[2]
        val sellHigh = match.groupValues[5]
        // For SELL the value, with a comma read as a decimal point, is compared with the SELL
        // threshold. Value "2351,5" against "2350" gives "2351,5 > 2350", keeping the original
        // text of both. If either number fails to parse, " (SELL)" is added instead.
        if (wantedSide == "SELL") {
            val c = seq.replace(',', '.').toDoubleOrNull()
            val h = sellHigh.toDoubleOrNull()
            seq = if (c != null && h != null) seq + (if (c > h) " > " else " < ") + sellHigh else "$seq (SELL)"
        } else if (wantedSide == "BUY") {
            val c = seq.replace(',', '.').toDoubleOrNull()
            val l = buyLow.toDoubleOrNull()
            seq = if (c != null && l != null) seq + (if (c < l) " < " else " > ") + buyLow else "$seq (BUY)"
        }
        return seq
    }
    // Without a structured match, SELL keeps everything from the first "SELL" to the end of the
    // text.
    if (wantedSide == "SELL") text.indexOf("SELL", ignoreCase = true).takeIf { it >= 0 }?.let { return text.substring(it).trim().trimEnd(*charArrayOf()) }
    // BUY keeps the text from the first "BUY" up to " / SELL" when that comes later: "BUY > 10 /
    // SELL < 5" becomes "BUY > 10".
    if (wantedSide == "BUY") text.indexOf("BUY", ignoreCase = true).takeIf { it >= 0 }?.let {
        val e = text.indexOf(" / SELL", ignoreCase = true)
        return if (e > it) text.substring(it, e).trim().trimEnd(*charArrayOf()) else text.substring(it).trim().trimEnd(*charArrayOf())
    }
    // Otherwise the text before the first " (" is kept, and the whole text if that part is blank:
    // "RSI 55 (ok)" becomes "RSI 55".
    return text.substringBefore(" (").trim().ifBlank { text }
}

/**
 * The first matching rule wins. The loss checks come before the profit checks, so a line with both
 * "Hit SL" and "profit" is red. The signed-dollar checks apply only after every word check has
 * failed.
 */
private fun logColor(text: String): Color =
    when {
        text.contains("", ignoreCase = true) -> AstroColors.green
        text.contains("Hit SL", ignoreCase = true) || text.contains("loss", ignoreCase = true) -> AstroColors.red
        text.contains("Hit TP", ignoreCase = true) || text.contains("profit", ignoreCase = true) -> AstroColors.green
        text.contains("+$") -> AstroColors.green
        text.contains("-$") -> AstroColors.red
        else -> AstroColors.muted
    }

// Lists the latest log entries in a card, adding a market-closed entry when the market is shut.
@Composable
private fun LogTicker(state: DashboardState) {
    // The structured entry list is used first. A single pair of logText and logTime is the
    // fallback, and the card is empty when neither is set.
    val base = when {
        state.logEntries.isNotEmpty() -> state.logEntries
        state.logText.isNotBlank() -> listOf(LogEntry(state.logTime, state.logText))
        else -> emptyList()
    }
    // While the market is closed a market-closed entry is added after the others. It takes the
    // last entry's time, or logTime, and is skipped when that time is blank.
    val entries = if (state.marketClosed) {
        val closeTime = base.lastOrNull()?.time ?: state.logTime
        if (closeTime.isNotBlank()) base + LogEntry(closeTime, "🌙 Market Closed · Weekend") else base
    } else base
    // The card's own padding is zero, and the inner column sets its own tighter spacing.
    AstroCard(color = Color(0xFF2B323B), cornerRadius = 8.dp, padding = 0.dp) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text("Log Terakhir", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Only the last two entries are shown, so an added market-closed entry always appears
            // as the newest line.
            entries.takeLast(2).forEach { LogLine(it) }
        }
    }
}

// ─── Shared tiny building blocks ─────────────────────────────────────────────
// Pulsing status dot: a fading, growing halo around a small solid core.
@Composable
private fun PulseDot(color: Color, modifier: Modifier = Modifier) {
    // p rises from 0 to 1 over 1300ms, then jumps back to 0 and starts again.
    val t = rememberInfiniteTransition(label = "pulse")
    val p by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1300), RepeatMode.Restart), "pulsePhase")
    Canvas(modifier.size(13.dp)) {
        // The halo fades from 35% alpha to nothing while its radius grows from 0.30 to 0.50 of the
        // smaller side. The core radius is fixed at 0.18 of it, about 2.3dp on the 13dp canvas.
        drawCircle(color.copy(alpha = (1f - p) * 0.35f), size.minDimension * 0.5f * (0.6f + p * 0.4f))
        drawCircle(color, size.minDimension * 0.18f)
    }
}

// Simple crescent-moon icon.
@Composable
private fun MoonIcon(color: Color, modifier: Modifier = Modifier) {
    // Crescent = full disc minus an offset overlapping disc (even-odd fill).
    Canvas(modifier.size(10.dp)) {
        // The second oval is shifted right by 32% of the width and up by 14% of the height, and is
        // 2% larger. The even-odd fill keeps only the part of the first disc that it does not
        // cover.
        val w = size.width; val h = size.height
        val crescent = Path().apply {
            addOval(Rect(Offset(0f, 0f), Size(w, h)))
            addOval(Rect(Offset(w * 0.32f, -h * 0.14f), Size(w * 1.02f, h * 1.02f)))
            fillType = PathFillType.EvenOdd
        }
        drawPath(crescent, color)
    }
}

/**
 * Disabled beats active when the border and text colours are chosen, but the text still turns bold
 * whenever active is set. With pulse set, the button gets an accent shadow, a stronger tint, a
 * thicker border and a pulsing red dot.
 */
@Composable
private fun TradeButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = false,
    accent: Color = AstroColors.muted,
    pulse: Boolean = false,
    onClick: () -> Unit
) {
    val border = when {
        !enabled -> Color(0xFF2A3038)
        active -> accent.copy(alpha = 0.80f)
        else -> Color(0xFF3A424D)
    }
    val textColor = when {
        !enabled -> AstroColors.mutedDim
        active -> accent
        else -> AstroColors.muted
    }
    val shape = RoundedCornerShape(9.dp)
    // The tinted background needs both enabled and active. clickable(enabled) also blocks taps, so
    // a disabled button looks and behaves inert.
    Box(
        modifier = modifier
            .height(34.dp)
            .shadow(if (pulse) 7.dp else 0.dp, shape, ambientColor = accent, spotColor = accent)
            .clip(shape)
            .background(if (enabled && active) accent.copy(alpha = if (pulse) 0.16f else 0.10f) else Color(0xFF14181E))
            .border(if (pulse) 1.5.dp else 1.dp, border, shape)
            .clickable(enabled) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = textColor, fontSize = 12.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
        if (pulse) PulseDot(Color(0xFFFF4D5E), Modifier.align(Alignment.TopEnd).padding(top = 3.dp, end = 3.dp))
    }
}
