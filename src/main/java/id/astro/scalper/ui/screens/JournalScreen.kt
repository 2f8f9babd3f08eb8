/*
 * Renders the trading journal screen in Jetpack Compose from a single JournalState. A fixed page
 * header sits over a vertically scrolling column of cards: metrics, equity curve, statistics,
 * trade history and, when present, fund history. Every card reads the same state, and
 * StatisticsCard alone keeps its own UI state, the selected tab. Period choices go back through
 * onPeriodSelected, and the caller shows progress through the loading flag. Weighted tables share
 * TableHeader and the RowScope TableCell, whose per-column weights must match between header and
 * rows, while the trade history uses fixed dp widths in a horizontally scrolling table.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.JournalState
import id.astro.scalper.data.JournalTrade
import id.astro.scalper.data.PeriodOption
import id.astro.scalper.data.money
import id.astro.scalper.data.signedMoney
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.components.PageHeader
import id.astro.scalper.ui.components.PeriodSelector
import id.astro.scalper.ui.components.SegmentedTabs
import id.astro.scalper.ui.components.Sparkline
import id.astro.scalper.ui.theme.AstroColors
import java.util.Locale
import kotlin.math.abs

// Main journal layout: header, period selector, an optional loading row and the
// scrollable stack of journal cards.
@Composable
fun JournalScreen(
    state: JournalState,
    onPeriodSelected: (PeriodOption) -> Unit,
    loading: Boolean = false,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxSize().padding(start = 11.dp, end = 14.dp)) {
        PageHeader(title = "Jurnal", subtitle = "Automated Scalping-Trading Robot")
        Spacer(Modifier.height(9.dp))
        // weight(1f) gives this inner column the height left over by the header and spacer, a
        // bounded height that verticalScroll can scroll within, so the period selector, loading
        // row and every card move together while the page header stays fixed.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        PeriodSelector(selectedLabel = state.periodLabel, onPeriodSelected = onPeriodSelected)
        // The loading row is only an extra line above the metrics; the cards below still render
        // from whatever state is current while loading is true.
        if (loading) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = AstroColors.gold,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
                Text(text = "Memuat data periode...", color = AstroColors.muted, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        MetricsGrid(state)
        Spacer(Modifier.height(11.dp))
        EquityCurveCard(state)
        Spacer(Modifier.height(10.dp))
        StatisticsCard(state)
        Spacer(Modifier.height(10.dp))
        HistoryCard(state)
        // Fund history is left out entirely, spacer included, when there are no transactions,
        // whereas the trade history card always shows and handles its own empty case.
        if (state.transactions.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            FundHistoryCard(state)
        }
        Spacer(Modifier.height(18.dp))
        }
    }
}

/**
 * Shows the six metrics of state.metrics as label-and-value cards; values are displayed as
 * ready-made strings, and their color is chosen by position in the list rather than by the value.
 */
@Composable
private fun MetricsGrid(state: JournalState) {
    // Order matters: the position of each pair in this list is what the color choice below keys
    // on, so reordering or inserting a metric changes which values turn green or red.
    val metrics = listOf(
        "Profit Factor" to state.metrics.profitFactor,
        "Win Rate" to state.metrics.winRate,
        "Rata-rata R:R" to state.metrics.avgRr,
        "Expectancy" to state.metrics.expectancy,
        "Max DD" to state.metrics.maxDrawdown,
        "Recovery Factor" to state.metrics.recoveryFactor
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // chunked(3) splits the six metrics into two rows of three; a seventh metric would produce
        // a third row holding one card, which weight(1f) would then stretch to the full width.
        metrics.chunked(3).forEachIndexed { rowIndex, rowMetrics ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowMetrics.forEachIndexed { index, metric ->
                    // Position in the full metrics list, used to pick the value color
                    val globalIndex = rowIndex * 3 + index
                    // weight(1f) splits each row equally among its cards, and the fixed 61dp
                    // height keeps both rows the same size even when a label is cut by the
                    // ellipsis.
                    AstroCard(
                        Modifier
                            .weight(1f)
                            .height(61.dp),
                        padH = 10.dp,
                        padV = 9.dp
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                metric.first,
                                color = AstroColors.muted,
                                fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Spacer(Modifier.height(3.dp))
                            // Values are shown exactly as given; only the exact string "∞" gets
                            // the larger 17sp size, and every other value uses 14.5sp.
                            Text(
                                metric.second,
                                color = when(globalIndex) {
                                    0 -> AstroColors.green // Profit Factor
                                    4 -> AstroColors.red   // Max DD
                                    3 -> AstroColors.green // Expectancy
                                    else -> AstroColors.textStrong
                                },
                                fontWeight = FontWeight.Bold,
                                fontSize = if (metric.second == "∞") 17.sp else 14.5.sp,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Titled card with the equity label on the right and a full-width sparkline of state.equityCurve
 * beneath.
 */
@Composable
private fun EquityCurveCard(state: JournalState) {
    AstroCard(padding = 10.dp) {
        Column {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Kurva Ekuitas (P/L)", color = AstroColors.textStrong, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The equity label is always drawn in green, whatever the sign of the amount it
                // carries.
                Text(state.equityLabel, color = AstroColors.green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(5.dp))
            // The curve is passed to Sparkline as given, at card width and a fixed 74dp height;
            // the drawing and reference line are handled by that component.
            Sparkline(state.equityCurve, Modifier.fillMaxWidth().height(74.dp),
                fillTop = Color(0x443DDC97), showReference = true, referenceFraction = 0.62f, lineWidthDp = 1.8f)
        }
    }
}

/**
 * Card with a two-way tab switch choosing between the strategy table and the buy/sell direction
 * table.
 */
@Composable
private fun StatisticsCard(state: JournalState) {
    // 0 = per strategy, 1 = per direction
    var tab by remember { mutableIntStateOf(0) }
    AstroCard(padding = 10.dp) {
        Column {
            Text("Statistik", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            // SegmentedTabs reports the tapped index through the lambda, which writes it into tab;
            // that recomposes the card and swaps the table below.
            SegmentedTabs(listOf("Per Strategi", "Per Arah"), tab, { tab = it }, height = 34.dp, textSize = 10.5f)
            Spacer(Modifier.height(8.dp))
            // Only the value 1 selects the direction table; 0 or any other value falls back to the
            // strategy table. The choice is remembered only while this card stays in composition.
            if (tab == 1) DirectionTable(state) else StrategyTable(state)
        }
    }
}

// Card listing the fund deposits and withdrawals with date, note and signed amount.
@Composable
private fun FundHistoryCard(state: JournalState) {
    AstroCard(padding = 10.dp) {
        Column {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Riwayat Dana", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The count is the list size, so it always matches the number of rows drawn below.
                Text("${state.transactions.size} transaksi", color = AstroColors.muted, fontSize = 10.5.sp)
            }
            Spacer(Modifier.height(7.dp))
            // Type matching is case-insensitive, so "Deposit" or "DEPOSIT" count as deposits,
            // while any other type, including an empty one, is shown as a red WITHDRAW row.
            state.transactions.forEach { tx ->
                val deposit = tx.type.equals("deposit", true)
                val color = if (deposit) AstroColors.green else AstroColors.red
                Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (deposit) "DEPOSIT" else "WITHDRAW",
                        modifier = Modifier.width(78.dp),
                        color = color,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Column(Modifier.weight(1f)) {
                        Text(tx.date, color = AstroColors.muted, fontSize = 10.sp)
                        // The note line is skipped when blank or exactly "-", leaving only the
                        // date in the middle column.
                        if (tx.note.isNotBlank() && tx.note != "-") Text(
                            tx.note,
                            color = AstroColors.mutedDim,
                            fontSize = 9.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The sign comes from the type, not from the amount: abs drops any sign stored
                    // in tx.amount, so a deposit stored as -50 still shows "+" before the
                    // formatted 50, and a withdrawal of 50 shows "-" before it.
                    Text(
                        "${if (deposit) "+" else "-"}${money(abs(tx.amount), state.currency)}",
                        color = color,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Dividers go between rows: a row gets none when it compares equal (through
                // equals) to the last list element, which always covers the final row.
                if (tx != state.transactions.last()) Box(
                    Modifier.fillMaxWidth().height(1.dp).background(AstroColors.BorderSoft)
                )
            }
        }
    }
}

// Summary table comparing buy and sell statistics side by side.
@Composable
private fun DirectionTable(state: JournalState) {
    // Aggregates the trades of one side (matched case-insensitively) into a table row.
    fun stat(direction: String): DirectionStat {
        // Trades with zero P/L count toward the trade total and the win-rate denominator but are
        // neither wins nor losses, so they lower the win rate without touching PF or R:R.
        val rows = state.trades.filter { it.side.equals(direction, ignoreCase = true) }
        val net = rows.sumOf { it.pnlValue }
        val wins = rows.count { it.pnlValue > 0 }
        val losses = rows.count { it.pnlValue < 0 }
        // Worked example: P/Ls of +30, +10 and -20 give net 20, 2 wins, 1 loss, gross profit 40
        // and gross loss 20, so PF is 40/20 = "2.00"; average win 20 over average loss 20 gives
        // R:R "1.00"; win rate is 2/3*100 = 66.7, later shown as "67%".
        val grossProfit = rows.filter { it.pnlValue > 0 }.sumOf { it.pnlValue }
        val grossLoss = abs(rows.filter { it.pnlValue < 0 }.sumOf { it.pnlValue })
        // With no losses, PF is "∞" if there was any profit and "0" otherwise, which also covers a
        // side with no trades; Locale.US keeps the decimal separator a dot on every device locale.
        val pf = when {
            grossLoss > 0 -> String.format(Locale.US, "%.2f", grossProfit / grossLoss)
            grossProfit > 0 -> "\u221e"
            else -> "0"
        }
        val avgWin = if (wins > 0) grossProfit / wins else 0.0
        val avgLoss = if (losses > 0) grossLoss / losses else 0.0
        // R:R follows the same rule on per-trade averages, which are guarded by the win and loss
        // counts so an empty group never divides by zero.
        val rr = when {
            avgLoss > 0 -> String.format(Locale.US, "%.2f", avgWin / avgLoss)
            avgWin > 0 -> "\u221e"
            else -> "0"
        }
        val wr = if (rows.isNotEmpty()) wins.toDouble() / rows.size * 100 else 0.0
        return DirectionStat(direction, rows.size, net, wr, pf, rr)
    }

    // Always two rows in fixed order, BUY then SELL, even when a side has no trades; such a row
    // shows 0 trades, zero net P/L, 0% and "0" for PF and R:R.
    val rows = listOf(stat("BUY"), stat("SELL"))
    Column {
        // Header weights must equal the cell weights used in each row below, or labels drift off
        // their columns; weights are relative, so "Arah" gets 1 of 4.6, about 22% of the width.
        TableHeader(listOf("Arah" to 1f, "Trades" to .75f, "Net P/L" to .9f, "Winrate" to .8f, "PF" to .5f, "R:R" to .65f))
        rows.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                // The direction label doubles as the color key: the literal "BUY" is green and
                // anything else, here SELL, is red.
                TableCell(r.direction, 1f, align = TextAlign.Start, color = if (r.direction == "BUY") AstroColors.Green else AstroColors.Red, fontWeight = FontWeight.Bold)
                TableCell(r.trades.toString(), .75f)
                // A net of exactly zero passes the >= 0 test and is drawn green.
                TableCell(signedMoney(r.net, state.currency), .9f, color = if (r.net >= 0) AstroColors.Green else AstroColors.Red)
                // The win rate is rounded to a whole percent with a literal percent sign, for
                // example 66.67 becomes "67%".
                TableCell(String.format(Locale.US, "%.0f%%", r.winrate), .8f)
                TableCell(r.pf, .5f)
                TableCell(r.rr, .65f)
            }
        }
        // Closing divider under the last row; TableHeader draws its own divider above the first.
        Box(Modifier.fillMaxWidth().height(1.dp).background(AstroColors.BorderSoft))
    }
}

// Strategy statistics table: a header, one row per strategy and a closing divider line.
@Composable
private fun StrategyTable(state: JournalState) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Same columns as the direction table except the first, widened to 1.15 for strategy
        // names; each row below repeats exactly these weights.
        TableHeader(listOf(
            "Strategi" to 1.15f,
            "Trades" to 0.75f,
            "Net P/L" to 0.9f,
            "Winrate" to 0.8f,
            "PF" to 0.5f,
            "R:R" to 0.65f
        ))
        // Unlike the direction table, strategy rows arrive ready-made: every field goes to
        // TableCell as text, and only the netPositive flag picks the color of the net cell.
        state.strategyStats.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                TableCell(row.strategy, 1.15f, align = TextAlign.Start, fontWeight = FontWeight.Bold)
                TableCell(row.trades, 0.75f)
                TableCell(row.net, 0.9f, color = if (row.netPositive) AstroColors.Green else AstroColors.Red)
                TableCell(row.winrate, 0.8f)
                TableCell(row.pf, 0.5f)
                TableCell(row.rr, 0.65f)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(AstroColors.BorderSoft))
    }
}

/**
 * Per-asset table built from state.assetStats, with fields passed through as text like the
 * strategy table.
 */
@Composable
private fun AssetTable(state: JournalState) {
    Column {
        // Five columns with no R:R column; the weights 1.2, 0.75, 0.9, 0.8 and 0.55 are repeated
        // by the cells below, and this table draws no closing divider.
        TableHeader(listOf("Aset" to 1.2f, "Trades" to 0.75f, "Net P/L" to 0.9f, "Winrate" to 0.8f, "PF" to 0.55f))
        state.assetStats.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Alignment is passed positionally as the third parameter of TableCell.
                TableCell(row.asset, 1.2f, TextAlign.Start, fontWeight = FontWeight.Bold)
                TableCell(row.trades, 0.75f)
                TableCell(row.net, 0.9f, color = if (row.netPositive) AstroColors.green else AstroColors.red)
                TableCell(row.winrate, 0.8f)
                TableCell(row.pf, 0.55f)
            }
        }
    }
}

@Composable
private fun TableHeader(columns: List<Pair<String, Float>>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the first label is start-aligned; the rest are end-aligned to sit over the cells,
        // which TableCell end-aligns by default.
        columns.forEachIndexed { index, (label, weight) ->
            Text(
                label,
                modifier = Modifier.weight(weight),
                color = AstroColors.textStrong,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = if (index == 0) TextAlign.Start else TextAlign.End,
                maxLines = 1
            )
        }
    }
    // The divider is emitted after the Row, not inside it, so it relies on the caller's Column to
    // stack it beneath the header rather than beside it.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF2A3038)))
}

/**
 * Declared on RowScope so that Modifier.weight is available; it can only be called inside a Row,
 * where weightFraction sets the cell's share of the width against its siblings. maxLines = 1 keeps
 * every table row one line tall, and any text that does not fit is cut off.
 */
@Composable
private fun RowScope.TableCell(
    text: String,
    weightFraction: Float,
    align: TextAlign = TextAlign.End,
    color: Color = AstroColors.text,
    fontWeight: FontWeight? = FontWeight.Medium
) {
    Text(
        text,
        modifier = Modifier.weight(weightFraction),
        color = color,
        fontSize = 12.sp,
        fontWeight = fontWeight,
        textAlign = align,
        maxLines = 1
    )
}

@Composable
private fun CalendarHeader(monthLabel: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Both chevrons are plain icons with null content descriptions and no click handling, so
        // they display but do not change the month.
        Icon(Icons.Filled.ChevronLeft, null)
        // Equal-weight spacers on both sides keep the month label centered between the chevrons
        // whatever its length.
        Spacer(modifier = Modifier.weight(1f))
        Text(monthLabel, color = AstroColors.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(modifier = Modifier.weight(1f))
        Icon(Icons.Filled.ChevronRight, null)
    }
}

@Composable
private fun PeriodSummaryRow(weekValue: String, summaryValue: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text("Weekly", color = AstroColors.mutedDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Both values are always drawn green whatever their sign; the second column is
            // end-aligned so the pair sits at opposite edges of the row.
            Text(weekValue, color = AstroColors.green, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(modifier = Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            Text("Total", color = AstroColors.mutedDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(summaryValue, color = AstroColors.green, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

@Composable
private fun DayLabelsRow() {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Seven equal-weight boxes with 4dp gaps, Monday first; any grid meant to line up with
        // these labels needs the same weights and spacing.
        listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su").forEach { day ->
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text(day, color = AstroColors.mutedDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// Builds the history card: a header row, the trade rows, and an empty-state message.
@Composable
private fun HistoryCard(state: JournalState) {
    AstroCard(padding = 9.dp) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Riwayat Trade & Dana", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // entryCount is shown as given and is not derived from the number of trade rows drawn
            // below.
            Text("${state.entryCount} entry", color = AstroColors.muted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(7.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, Color(0xFF1E293B), RoundedCornerShape(8.dp))
        ) {
            // Fixed column widths total 564dp plus 6dp of row padding, 570dp, so whenever the card
            // is narrower than that the table scrolls sideways inside the rounded, clipped border.
            Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                HistoryHeaderRow()
                // Trades are composed eagerly in a plain Column, one row each, not lazily.
                state.trades.forEach { HistoryDataRow(it) }
                if (state.trades.isEmpty()) {
                    // Inside horizontalScroll the column has no bounded width to fill, so the
                    // empty message gets a fixed 320dp box to center within.
                    Box(Modifier.width(320.dp).padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                        Text("Belum ada trade", color = AstroColors.muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun HistoryHeaderRow() {
    // Header and data rows share the 3dp padding and the same width and alignment per column,
    // which is what keeps each label over its values; changing a width means changing it in both
    // functions.
    Row(
        modifier = Modifier.background(Color(0xFF1E293B)).height(31.dp).padding(horizontal = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HistoryHeaderCell("#", 22.dp, TextAlign.Center)
        HistoryHeaderCell("Time", 78.dp, TextAlign.Start)
        HistoryHeaderCell("Symbol", 60.dp, TextAlign.Center)
        HistoryHeaderCell("Side", 42.dp, TextAlign.Center)
        HistoryHeaderCell("Entry", 58.dp, TextAlign.End)
        HistoryHeaderCell("Exit", 56.dp, TextAlign.End)
        HistoryHeaderCell("Lot", 36.dp, TextAlign.End)
        HistoryHeaderCell("P/L", 60.dp, TextAlign.End)
        // This second "Exit" heads the exit-reason column (TP, SL+ or SL); the first heads
        // trade.exit.
        HistoryHeaderCell("Exit", 42.dp, TextAlign.Center)
        HistoryHeaderCell("Durasi", 50.dp, TextAlign.Center)
        HistoryHeaderCell("Strategi", 60.dp, TextAlign.Center)
    }
}

@Composable
private fun HistoryHeaderCell(text: String, width: Dp, align: TextAlign) {
    Text(
        text = text,
        modifier = Modifier.width(width).padding(horizontal = 2.dp),
        color = AstroColors.textStrong,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        textAlign = align,
        maxLines = 1,
    )
}

/**
 * One trade as a fixed 30dp-high row of eleven cells, in the same order as the header.
 */
@Composable
private fun HistoryDataRow(trade: JournalTrade) {
    Row(
        modifier = Modifier.height(30.dp).padding(horizontal = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HistoryCell(trade.no.toString(), 22.dp, TextAlign.Center)
        HistoryCell(trade.time, 78.dp, TextAlign.Start)
        HistoryCell(trade.symbol, 60.dp, TextAlign.Center, AstroColors.gold)
        // Side color keys on the exact, case-sensitive string "BUY", so every other value,
        // lowercase "buy" included, is red, unlike the direction table, which matches sides
        // case-insensitively.
        HistoryCell(trade.side, 42.dp, TextAlign.Center, if (trade.side == "BUY") AstroColors.green else AstroColors.red)
        HistoryCell(trade.entry, 58.dp, TextAlign.End)
        HistoryCell(trade.exit, 56.dp, TextAlign.End)
        HistoryCell(trade.lot, 36.dp, TextAlign.End)
        // The P/L text is shown as given, and its color comes from pnlPositive rather than from
        // the text.
        HistoryCell(trade.pnl, 60.dp, TextAlign.End, if (trade.pnlPositive) AstroColors.green else AstroColors.red, bold = true)
        // Classify the exit reason as TP, SL+ or SL, falling back on the sign of the P/L.
        val reason = when {
            // Order matters: "SL+" is tested before plain "SL" because it also starts with "SL",
            // and the TP test is a contains, so "SL TP" becomes TP. Examples: "sl+ be" gives SL+,
            // "TP1" gives TP, "SL hit" gives SL, and an unrecognised "manual" falls back to TP or
            // SL by pnlPositive.
            trade.exitReason.uppercase().startsWith("SL+") -> "SL+"
            trade.exitReason.uppercase().contains("TP") -> "TP"
            trade.exitReason.uppercase().startsWith("SL") -> "SL"
            trade.pnlPositive -> "TP"
            else -> "SL"
        }
        // Colors follow the reason: TP green, SL+ gold, and SL red.
        HistoryCell(reason, 42.dp, TextAlign.Center, when (reason) { "TP" -> AstroColors.green; "SL+" -> AstroColors.gold; else -> AstroColors.red })
        HistoryCell(trade.duration, 50.dp, TextAlign.Center)
        HistoryCell(trade.strategy, 60.dp, TextAlign.Center, AstroColors.text)
    }
}

// A single text cell of the trade history table: fixed width, small font,
// single line clipped at the edge, optional bold weight and alignment.
@Composable private fun HistoryCell(text: String, width: Dp, align: TextAlign, color: Color = AstroColors.text, bold: Boolean = false) {
    // Overflow is Clip with maxLines 1, so a value wider than its column is cut at the edge
    // without an ellipsis.
    Text(text, Modifier.width(width).padding(horizontal = 2.dp), color = color,
        fontSize = 12.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        textAlign = align, overflow = TextOverflow.Clip, maxLines = 1)
}
