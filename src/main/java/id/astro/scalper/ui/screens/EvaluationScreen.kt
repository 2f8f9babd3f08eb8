/*
 * Renders the strategy evaluation screen from an EvaluationState: a fixed page header, then a
 * scrolling area with the period selector, a loading row, up to four strategy summary cards and a
 * tabbed evaluation table. EvaluationScreen owns which summary card is expanded. It passes each
 * card the journal trades whose strategy matches the card's name. SummaryCard draws the stats and,
 * when expanded, the trade history. EvaluationTableCard owns the selected tab and the TS audit
 * filter, and shows either GroupTable for hour, session or day rows or TsAuditSection for the
 * audit rows.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.EvalGroupRow
import id.astro.scalper.data.EvalSummary
import id.astro.scalper.data.EvaluationState
import id.astro.scalper.data.JournalTrade
import id.astro.scalper.data.PeriodOption
import id.astro.scalper.data.TsAuditRow
import id.astro.scalper.data.TsKind
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.components.PageHeader
import id.astro.scalper.ui.components.PeriodSelector
import id.astro.scalper.ui.components.SegmentedTabs
import id.astro.scalper.ui.theme.AstroColors

/**
 * Holds no data of its own apart from which card is expanded. All figures arrive in state and
 * journalTrades, and a period pick is only reported through onPeriodSelected, so the caller must
 * supply the new state and the loading flag. The defaults let it render with no trades and no
 * loading row.
 */
@Composable
fun EvaluationScreen(
    state: EvaluationState,
    onPeriodSelected: (PeriodOption) -> Unit,
    journalTrades: List<JournalTrade> = emptyList(),
    loading: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Strategy summary card yang sedang di-expand (klik -> trade history). null = semua tertutup.
    var expandedStrategy by remember { mutableStateOf<String?>(null) }

    // The header sits above the scrolling column, so it stays in place while everything from the
    // period selector down scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 11.dp, end = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PageHeader(
            title = "Evaluation",
            subtitle = "Evaluasi performa strategi"
        )

        Spacer(modifier = Modifier.height(9.dp))
        // weight(1f) gives the scrolling column the height left under the header and spacer. That
        // bounded height is what lets verticalScroll scroll instead of growing the outer column.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            PeriodSelector(selectedLabel = state.periodLabel, onPeriodSelected = onPeriodSelected)

            // Loading indicator saat ambil data periode
            if (loading) {
                // The row only adds content above the cards. The summaries and table from the
                // current state keep showing while loading is true.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = AstroColors.gold,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Memuat data periode...",
                        color = AstroColors.muted,
                        fontSize = 11.sp
                    )
                }
            }

            // Strategy summary cards — tiap card bisa di-klik expand untuk lihat list trade
            Spacer(modifier = Modifier.height(11.dp))
            // Only the first four summaries get cards; a fifth or later entry is never drawn.
            // Expansion is keyed by name, so two summaries with the same name open and close
            // together. Clicking the open card sets null, and clicking any other card opens it and
            // closes the previous one.
            state.summaries.take(4).forEach { summary ->
                val expanded = expandedStrategy == summary.name
                // filter trade utk strategi ini (case-insensitive)
                val stratTrades = journalTrades.filter { it.strategy.equals(summary.name, ignoreCase = true) }
                // Trades are filtered again on every recomposition; for example, a journal trade
                // with strategy "ema" is listed under the "EMA" card.
                SummaryCard(
                    summary = summary,
                    expanded = expanded,
                    trades = stratTrades,
                    onClick = {
                        expandedStrategy = if (expandedStrategy == summary.name) null else summary.name
                    }
                )
                Spacer(modifier = Modifier.height(7.dp))
            }

            // fallback ke summary tunggal (hanya saat daftar summaries kosong)
            if (state.summaries.isEmpty() && state.summary.name.isNotBlank() && state.summary.name != "-") {
                // This card shares expandedStrategy with the list above, but the two never show at
                // once because this branch needs summaries to be empty. A blank name or "-" is
                // treated as having no summary.
                val summary = state.summary
                val expanded = expandedStrategy == state.summary.name
                val stratTrades = journalTrades.filter { it.strategy.equals(state.summary.name, ignoreCase = true) }
                SummaryCard(
                    summary = summary,
                    expanded = expanded,
                    trades = stratTrades,
                    onClick = {
                        expandedStrategy = if (expandedStrategy == state.summary.name) null else state.summary.name
                    }
                )
                Spacer(modifier = Modifier.height(7.dp))
            }

            Spacer(modifier = Modifier.height(3.dp))
            // The table card keeps its own tab and filter state, separate from the expanded
            // summary card.
            EvaluationTableCard(state)
            Spacer(modifier = Modifier.height(18.dp))
        }
    }
}

/**
 * Reads the current expanded name from a MutableState holder; together with setExpandedStrategy it
 * backs the two toggle helpers below.
 */
private fun expandedStrategyValue(expandedStrategy: MutableState<String?>): String? = expandedStrategy.value

private fun setExpandedStrategy(expandedStrategy: MutableState<String?>, value: String?) {
    expandedStrategy.value = value
}

// Collapses the strategy if it is already expanded, otherwise expands it
private fun toggleStrategyFromSummary(summary: EvalSummary, expandedStrategy: MutableState<String?>) {
    setExpandedStrategy(expandedStrategy, if (expandedStrategyValue(expandedStrategy) == summary.name) null else summary.name)
}

/**
 * Same toggle as toggleStrategyFromSummary, but keyed on state.summary.name, the single summary
 * used by the fallback card.
 */
private fun toggleStrategyFromState(state: EvaluationState, expandedStrategy: MutableState<String?>) {
    setExpandedStrategy(expandedStrategy, if (expandedStrategyValue(expandedStrategy) == state.summary.name) null else state.summary.name)
}
/**
 * The whole card is the click target, so tapping the header, stats or history rows all call
 * onClick. History rows render only while expanded is true, and trades are taken as already
 * filtered to this strategy.
 */
@Composable
private fun SummaryCard(
    summary: EvalSummary,
    expanded: Boolean = false,
    trades: List<JournalTrade> = emptyList(),
    onClick: () -> Unit = {}
) {
    // The net amount and profit percent share this color, which comes from the netNegative flag
    // rather than from parsing the net text.
    val netColor = if (summary.netNegative) AstroColors.red else AstroColors.green
    AstroCard(Modifier.fillMaxWidth().clickable(onClick = onClick), padding = 10.dp) {
        Column {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 35dp gold circle holding the rank number.
                Box(
                    Modifier.size(35.dp).clip(CircleShape).background(
                        Brush.radialGradient(listOf(Color(0xFFFFD84D), Color(0xFFF0A800))),
                    ), contentAlignment = Alignment.Center,
                ) { Text("${summary.rank}", color = Color(0xFF1A1200), fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(10.dp))
                // weight(1f) lets the name take the leftover width, pushing the net figures and
                // arrow to the right edge.
                Text(
                    summary.name, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, color = AstroColors.textStrong,
                    modifier = Modifier.weight(1f),
                )
                Column(horizontalAlignment = Alignment.End) {
                    Text(summary.net, color = netColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(summary.totalProfitPct, color = netColor, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.width(6.dp))
                // The arrow only mirrors expanded; the card does not track its own expansion.
                Text(if (expanded) "▾" else "▸", color = AstroColors.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(AstroColors.Border))
            Spacer(Modifier.height(6.dp))

            // Stats row
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Weights 1.25, 0.95, 0.65 and 0.7 total 3.55, so the trades stat gets about 35%
                // of the row and PF about 18%. Winrate and PF values are always green, whatever
                // they show.
                SummaryStat("Trades:", "${summary.totalTrades} (${summary.wins}W / ${summary.losses}L)", 1.25f)
                SummaryStat("Winrate:", summary.winrate, 0.95f, AstroColors.green)
                SummaryStat("PF:", summary.pf, 0.65f, AstroColors.green)
                SummaryStat("RR", summary.rr, 0.7f)
            }

            if (expanded) {
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(AstroColors.Border))
                Spacer(Modifier.height(6.dp))

                // History table header
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Header and body rows use the same weights (total 4.65, Time about 27%). A
                    // column's weight must be changed in both places to keep the columns aligned.
                    EvalHistoryCell("Time", 1.25f, TextAlign.Start, AstroColors.muted, true)
                    EvalHistoryCell("Side", 0.55f, TextAlign.Center, AstroColors.muted, true)
                    EvalHistoryCell("Entry", 0.8f, TextAlign.End, AstroColors.muted, true)
                    EvalHistoryCell("Exit", 0.8f, TextAlign.End, AstroColors.muted, true)
                    EvalHistoryCell("Rsp", 0.5f, TextAlign.Center, AstroColors.muted, true)
                    EvalHistoryCell("P/L", 0.75f, TextAlign.End, AstroColors.muted, true)
                }
                trades.forEach { t ->
                    val pnlPositive = t.pnl.trim().startsWith("-").not()
                    // A blank exit reason shows "-", which falls to the else branch below and is
                    // colored red.
                    val rsp = t.exitReason.ifBlank { "-" }
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        EvalHistoryCell(t.time, 1.25f, TextAlign.Start, AstroColors.text, false)
                        // Side matching is exact and case-sensitive: only "BUY" is green, and
                        // "buy" or "SELL" is red.
                        EvalHistoryCell(
                            t.side, 0.55f, TextAlign.Center,
                            if (t.side == "BUY") AstroColors.green else AstroColors.red, true,
                        )
                        EvalHistoryCell(t.entry, 0.8f, TextAlign.End, AstroColors.text, false)
                        EvalHistoryCell(t.exit, 0.8f, TextAlign.End, AstroColors.text, false)
                        // Only exact matches count: "TP" is green, "SL+" is gold, and every other
                        // reason, including "SL", is red.
                        EvalHistoryCell(
                            rsp, 0.5f, TextAlign.Center,
                            when (rsp) {
                                "TP" -> AstroColors.green
                                "SL+" -> AstroColors.gold
                                else -> AstroColors.red
                            }, true,
                        )
                        EvalHistoryCell(
                            t.pnl, 0.75f, TextAlign.End,
                            if (pnlPositive) AstroColors.green else AstroColors.red, true,
                        )
                    }
                }
                // The notice appears below the header row, so an expanded card with no trades
                // still shows the column titles.
                if (trades.isEmpty()) {
                    Text("Belum ada history trade untuk strategi ini.", color = AstroColors.muted, fontSize = 10.sp)
                }
            }
        }
    }
}

// Two small composables used by the evaluation screen: one cell that draws a
// single weighted, ellipsized text, and one summary stat that draws a muted
// label beside a value.

@Composable
private fun RowScope.EvalHistoryCell(
  text: String,
  weight: Float,
  align: TextAlign,
  color: Color,
  bold: Boolean
) {
  // The weight gives this cell its fraction of the row against its sibling weights. One line with
  // an ellipsis keeps long times or prices from wrapping and changing the row height.
  Text(
    text = text,
    modifier = Modifier.weight(weight),
    color = color,
    fontSize = 9.sp,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    textAlign = align,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1
  )
}

@Composable
private fun RowScope.SummaryStat(
  label: String,
  value: String,
  weightFraction: Float,
  valueColor: Color = AstroColors.text
) {
  // The weight goes on this inner Row, so label and value share one slot. Neither Text sets
  // overflow, so a value too long for the slot is cut off rather than ellipsized.
  Row(
    modifier = Modifier.weight(weightFraction),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      label,
      color = AstroColors.muted,
      fontSize = 10.5.sp,
      maxLines = 1
    )
    Spacer(Modifier.width(2.dp))
    Text(
      value,
      color = valueColor,
      fontSize = 10.5.sp,
      fontWeight = FontWeight.Bold,
      maxLines = 1
    )
  }
}

// Evaluation card with a tab switcher: the last tab shows the TS audit section,
// the others show the rows grouped by hour, session or day.
@Composable
private fun EvaluationTableCard(state: EvaluationState) {
    // Both values live here, not in TsAuditSection, so a chosen audit filter survives switching to
    // another tab and back. They reset only when this card leaves composition.
    var tab by remember { mutableIntStateOf(0) }
    var tsFilter by remember { mutableStateOf<TsKind?>(null) }
    AstroCard(padding = 10.dp) {
        Column {
            Text("Evaluation: Hour, Session, Duration", color = AstroColors.textStrong, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            // The title order fixes the tab indices used below: 0 is hour, 1 is session, 2 is day
            // and 3 is the audit.
            SegmentedTabs(listOf("Per Jam", "By Session", "Per Hari", "TS Audit"), tab, { tab = it }, height = 34.dp, textSize = 9.8f)
            Spacer(Modifier.height(6.dp))
            // Any index other than 0, 1 or 3 falls to byDay.
            if (tab == 3) TsAuditSection(state, tsFilter) { tsFilter = it }
            else GroupTable(when (tab) { 0 -> state.byHour; 1 -> state.bySession; else -> state.byDay })
        }
    }
}

// TS audit section of the evaluation screen: its filter chips,
// the column header row and the list of audit rows, or a notice when none match.
@Composable
private fun TsAuditSection(state: EvaluationState, filter: TsKind?, onFilter: (TsKind?) -> Unit) {
    // Chip counts are read from state totals, not counted from tsRows, so filtering does not
    // change them. This chip row scrolls sideways on its own, apart from the table.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Total TS is the only way back to no filter; tapping a chip that is already selected just
        // sets the same filter again.
        AuditChip("Total TS: ${state.totalTs}", AstroColors.blue, filter == null) { onFilter(null) }
        AuditChip("Watching: ${state.watching}", AstroColors.gold, filter == TsKind.WATCHING) { onFilter(TsKind.WATCHING) }
        AuditChip("TP after close: ${state.tpAfterClose}", AstroColors.gold, filter == TsKind.TP) { onFilter(TsKind.TP) }
        AuditChip("SL after close: ${state.slAfterClose}", AstroColors.green, filter == TsKind.SL) { onFilter(TsKind.SL) }
    }
    Spacer(Modifier.height(6.dp))
    // The filtered list is cached and rebuilt only when tsRows or filter changes.
    val rows = remember(state.tsRows, filter) {
        if (filter == null) state.tsRows else state.tsRows.filter { it.kind == filter }
    }
    // This fixed width is used only by the divider. The columns take their own widths in TsHeader
    // and TsCell, so this value has to be updated by hand when columns change.
    val tableWidth = 706.dp
    // Header, divider and rows sit in one Column inside one horizontal scroll, so they scroll
    // sideways together and stay aligned.
    Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        Column {
            // These widths and their order must match the cells in TsRow exactly, since the
            // columns line up only through equal fixed widths.
            Row(Modifier.height(24.dp).padding(horizontal = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                TsHeader("Close", 64.dp, TextAlign.Start); TsHeader("Strategi", 50.dp, TextAlign.Start); TsHeader("Side", 36.dp, TextAlign.Start)
                TsHeader("Entry", 53.dp, TextAlign.End); TsHeader("Exit", 51.dp, TextAlign.End); TsHeader("Final Status", 63.dp, TextAlign.Start)
                TsHeader("TP Asli", 53.dp, TextAlign.End); TsHeader("SL Asli", 53.dp, TextAlign.End); TsHeader("PnL TS", 53.dp, TextAlign.End)
                TsHeader("Est. Full TP", 66.dp, TextAlign.End); TsHeader("Selisih", 52.dp, TextAlign.End); TsHeader("Keterangan", 110.dp, TextAlign.Start)
            }
            Box(Modifier.width(tableWidth).height(1.dp).background(AstroColors.Border))
            rows.forEach { row -> TsRow(row) }
            // Shown when the filter matches nothing or when tsRows itself is empty.
            if (rows.isEmpty()) Text("Tidak ada data pada filter ini", Modifier.padding(16.dp, 18.dp), color = AstroColors.muted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun AuditChip(
    label: String,
    color: Color,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A selected chip gets a faint tint of its color and a full-strength border; an unselected one
    // gets a dark fill and a 75%-alpha border. Clip runs before background and clickable, so the
    // fill and the ripple follow the rounded corners.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) color.copy(alpha = 0.10f) else Color(0xFF101419))
            .border(1.dp, if (selected) color else color.copy(alpha = 0.75f), RoundedCornerShape(6.dp))
            .clickable { onClick() }
            .padding(horizontal = 7.dp, vertical = 4.dp),
    ) {
        Text(
            text = label,
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
private fun TsHeader(text: String, width: Dp, align: TextAlign) {
    // Uses a fixed width rather than a weight, because inside a horizontal scroll the row has no
    // bounded width to divide.
    Text(
        text = text,
        color = AstroColors.textStrong,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        textAlign = align,
        maxLines = 1,
        modifier = Modifier
            .width(width)
            .padding(horizontal = 2.dp),
    )
}

@Composable
private fun TsRow(row: TsAuditRow) {
    // The when has no else branch, so it compiles as an expression only while it names every
    // TsKind value; a new kind needs a color here.
    val statusColor = when (row.kind) {
        TsKind.TP -> AstroColors.green
        TsKind.SL -> AstroColors.red
        TsKind.WATCHING -> AstroColors.gold
    }
    Row(
        modifier = Modifier
            .height(23.dp)
            .padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The order and widths mirror the header row in TsAuditSection.
        TsCell(row.close, 64.dp, align = TextAlign.Start)
        TsCell(row.strategy, 50.dp, align = TextAlign.Start, color = AstroColors.textStrong)
        TsCell(row.side, 36.dp, align = TextAlign.Start, color = if (row.side == "BUY") AstroColors.green else AstroColors.red)
        TsCell(row.entry, 53.dp, align = TextAlign.End)
        TsCell(row.exit, 51.dp, align = TextAlign.End)
        TsCell(row.finalStatus, 63.dp, align = TextAlign.Start, color = statusColor)
        TsCell(row.tp, 53.dp, align = TextAlign.End, color = AstroColors.gold)
        TsCell(row.sl, 53.dp, align = TextAlign.End, color = AstroColors.green)
        // PnL and the difference are colored from their trimmed text. A leading minus gives red;
        // otherwise PnL is green and the difference is gold.
        TsCell(row.pnlTs, 53.dp, align = TextAlign.End, color = if (row.pnlTs.trim().startsWith("-")) AstroColors.red else AstroColors.green)
        TsCell(row.estFull, 66.dp, align = TextAlign.End, color = AstroColors.gold)
        TsCell(row.diff, 52.dp, align = TextAlign.End, color = if (row.diff.trim().startsWith("-")) AstroColors.red else AstroColors.gold)
        TsCell(row.note, 110.dp, align = TextAlign.Start, color = AstroColors.muted)
    }
}

// =====================================================================
// Trade Stats table
// =====================================================================

@Composable
private fun TsCell(
    text: String,
    width: Dp,
    align: TextAlign,
    color: Color = AstroColors.text
) {
    // Clip overflow cuts text at the fixed column width with no ellipsis, so long values lose
    // their tail without any mark.
    Text(
        text = text,
        modifier = Modifier
            .width(width)
            .padding(horizontal = 2.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        textAlign = align,
        overflow = TextOverflow.Clip,
        maxLines = 1
    )
}

// =====================================================================
// Group table — heavier weight on label column
// =====================================================================

@Composable
private fun GroupTable(rows: List<EvalGroupRow>) {
    // Draws whichever grouping EvaluationTableCard picked; header and rows share the same weights,
    // with the label column widest.
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weights sum to 5.15, giving the label column about 23% of the width. The number
            // columns use the default end alignment.
            GroupHeader("Kelompok", 1.2f, TextAlign.Start)
            GroupHeader("Trades", 0.7f)
            GroupHeader("Winrate", 0.8f)
            GroupHeader("Net P/L", 0.9f)
            GroupHeader("Durasi", 0.75f)
            GroupHeader("Max DD", 0.8f)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(AstroColors.Border)
        )
        // Each row is 26dp high, like the header, and shows one line per cell.
        rows.forEach { r ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(26.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                GroupCell(r.label, 1.2f, TextAlign.Start, AstroColors.textStrong)
                GroupCell(r.trades, 0.7f)
                GroupCell(r.winrate, 0.8f)
                // Net is red when its text starts with a minus and green otherwise.
                GroupCell(
                    r.net,
                    0.9f,
                    color = if (r.net.startsWith("-")) AstroColors.red else AstroColors.green
                )
                GroupCell(r.duration, 0.75f)
                // Max drawdown is always red, whatever its value.
                GroupCell(r.maxDd, 0.8f, color = AstroColors.red)
            }
        }
        // Shown below the header and divider when the chosen grouping has no rows.
        if (rows.isEmpty()) {
            Text(
                "Belum ada data",
                modifier = Modifier.padding(vertical = 18.dp),
                color = AstroColors.muted,
                fontSize = 11.sp
            )
        }
    }
}

// Row-cell composables used by the evaluation group table: a bold header cell
// and a medium-weight body cell, both sized by a weight fraction.
@Composable
private fun RowScope.GroupHeader(text: String, weightFraction: Float, align: TextAlign = TextAlign.End) {
    // End alignment by default suits the numeric columns; only the label column passes Start.
    Text(
        text,
        Modifier.weight(weightFraction),
        color = AstroColors.textStrong,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        textAlign = align,
        maxLines = 1
    )
}

@Composable
private fun RowScope.GroupCell(
    text: String,
    weightFraction: Float,
    align: TextAlign = TextAlign.End,
    color: Color = AstroColors.text
) {
    // Like GroupHeader but with medium weight and the default text color. Clip cuts values too
    // long for their share of the row.
    Text(
        text,
        Modifier.weight(weightFraction),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        textAlign = align,
        overflow = TextOverflow.Clip,
        maxLines = 1
    )
}
