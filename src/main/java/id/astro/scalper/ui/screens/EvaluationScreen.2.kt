package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.EvalSummary
import id.astro.scalper.data.EvaluationState
import id.astro.scalper.data.JournalTrade
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.theme.AstroColors

private fun expandedStrategyValue(expandedStrategy: MutableState<String?>): String? = expandedStrategy.value

private fun setExpandedStrategy(expandedStrategy: MutableState<String?>, value: String?) {
    expandedStrategy.value = value
}

// Collapses the strategy if it is already expanded, otherwise expands it
private fun toggleStrategyFromSummary(summary: id.astro.scalper.data.EvalSummary, expandedStrategy: MutableState<String?>) {
    // Expansion is one shared name, so at most one strategy is open at a time. Summaries with the
    // same name open and close together.
    setExpandedStrategy(expandedStrategy, if (expandedStrategyValue(expandedStrategy) == summary.name) null else summary.name)
}

private fun toggleStrategyFromState(state: EvaluationState, expandedStrategy: MutableState<String?>) {
    // This works like the summary-based toggle, keyed by the state's summary name.
    setExpandedStrategy(expandedStrategy, if (expandedStrategyValue(expandedStrategy) == state.summary.name) null else state.summary.name)
}
@Composable
private fun SummaryCard(
    summary: id.astro.scalper.data.EvalSummary,
    expanded: Boolean = false,
    trades: List<id.astro.scalper.data.JournalTrade> = emptyList(),
    onClick: () -> Unit = {}
) {
    // One flag colours both the net value and the profit percentage.
    val netColor = if (summary.netNegative) AstroColors.red else AstroColors.green
    AstroCard(Modifier.fillMaxWidth().clickable(onClick = onClick), padding = 10.dp) {
        Column {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(35.dp).clip(CircleShape).background(
                        Brush.radialGradient(listOf(Color(0xFFFFD84D), Color(0xFFF0A800))),
                    ), contentAlignment = Alignment.Center,
                ) { Text("${summary.rank}", color = Color(0xFF1A1200), fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(10.dp))
                // The weight makes the name take the leftover width, pushing the net column and
                // the arrow to the right edge.
                Text(
                    summary.name, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, color = AstroColors.textStrong,
                    modifier = Modifier.weight(1f),
                )
                Column(horizontalAlignment = Alignment.End) {
                    Text(summary.net, color = netColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(summary.totalProfitPct, color = netColor, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.width(6.dp))
                Text(if (expanded) "▾" else "▸", color = AstroColors.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF343B45)))
            Spacer(Modifier.height(6.dp))

            // Stats row
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // These weights sum to 3.55, so "Trades" takes about 35% of the width (1.25 /
                // 3.55).
                SummaryStat("Trades:", "${summary.totalTrades} (${summary.wins}W / ${summary.losses}L)", 1.25f)
                SummaryStat("Winrate:", summary.winrate, 0.95f, AstroColors.green)
                SummaryStat("PF:", summary.pf, 0.65f, AstroColors.green)
                SummaryStat("RR", summary.rr, 0.7f)
            }

            if (expanded) {
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF343B45)))
                Spacer(Modifier.height(6.dp))

                // History table header
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // These weights sum to 4.65, so "Time" gets about 27% of the row width (1.25 /
                    // 4.65).
                    EvalHistoryCell("Time", 1.25f, TextAlign.Start, AstroColors.muted, true)
                    EvalHistoryCell("Side", 0.55f, TextAlign.Center, AstroColors.muted, true)
                    EvalHistoryCell("Entry", 0.8f, TextAlign.End, AstroColors.muted, true)
                    EvalHistoryCell("Exit", 0.8f, TextAlign.End, AstroColors.muted, true)
                    EvalHistoryCell("Rsp", 0.5f, TextAlign.Center, AstroColors.muted, true)
                    EvalHistoryCell("P/L", 0.75f, TextAlign.End, AstroColors.muted, true)
                }
                // Each row's weights must match the header's (1.25, 0.55, 0.8, 0.8, 0.5, 0.75) so
                // the cells line up under their titles. The P/L colour comes from the text alone:
                // trimmed, anything not starting with "-" is green, including "0" and an empty
                // string.
                trades.forEach { t ->
                    val pos = t.pnl.trim().startsWith("-").not()
                    // A blank exit reason is shown as "-", which the colour choice below treats
                    // like any unknown reason and paints red.
                    val rsp = t.exitReason.ifBlank { "-" }
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        EvalHistoryCell(t.time, 1.25f, TextAlign.Start, AstroColors.text, false)
                        // The match is exact and case-sensitive, so any side other than "BUY" is
                        // drawn red.
                        EvalHistoryCell(
                            t.side, 0.55f, TextAlign.Center,
                            if (t.side == "BUY") AstroColors.green else AstroColors.red, true,
                        )
                        EvalHistoryCell(t.entry, 0.8f, TextAlign.End, AstroColors.text, false)
                        EvalHistoryCell(t.exit, 0.8f, TextAlign.End, AstroColors.text, false)
                        // Only "TP" is green and "SL+" gold. Every other reason, including "-", is
                        // red.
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
                            if (pos) AstroColors.green else AstroColors.red, true,
                        )
                    }
                }
                // This note only appears when the card is expanded.
                if (trades.isEmpty()) {
                    Text("Belum ada history trade untuk strategi ini.", color = AstroColors.muted, fontSize = 10.sp)
                }
            }
        }
    }
}
