package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import id.astro.scalper.data.JournalState
import id.astro.scalper.data.signedMoney
import id.astro.scalper.ui.theme.AstroColors
import java.util.Locale
import kotlin.math.abs

// Summary table comparing buy and sell statistics side by side.
@Composable
private fun DirectionTable(state: JournalState) {
    // Aggregates the trades of one side (matched case-insensitively) into a table row.
    fun stat(direction: String): DirectionStat {
        val rows = state.trades.filter { it.side.equals(direction, ignoreCase = true) }
        val net = rows.sumOf { it.pnlValue }
        val wins = rows.count { it.pnlValue > 0 }
        val losses = rows.count { it.pnlValue < 0 }
        val grossProfit = rows.filter { it.pnlValue > 0 }.sumOf { it.pnlValue }
        // Made positive so both ratios come out non-negative.
        val grossLoss = abs(rows.filter { it.pnlValue < 0 }.sumOf { it.pnlValue })
        val pf = when {
            // Profit factor, e.g. 300 gross profit over 150 gross loss gives "2.00"; with no
            // losses it shows infinity, and with no wins or losses "0".
            grossLoss > 0 -> String.format(Locale.US, "%.2f", grossProfit / grossLoss)
            grossProfit > 0 -> "\u221e"
            else -> "0"
        }
        val avgWin = if (wins > 0) grossProfit / wins else 0.0
        val avgLoss = if (losses > 0) grossLoss / losses else 0.0
        val rr = when {
            // Same fallbacks as the profit factor, applied to average win over average loss.
            avgLoss > 0 -> String.format(Locale.US, "%.2f", avgWin / avgLoss)
            avgWin > 0 -> "\u221e"
            else -> "0"
        }
        // Breakeven trades (P/L exactly 0) count toward the total but are neither wins nor losses,
        // so they lower the winrate: 2 wins in 4 trades gives 50.
        val wr = if (rows.isNotEmpty()) wins.toDouble() / rows.size * 100 else 0.0
        return DirectionStat(direction, rows.size, net, wr, pf, rr)
    }

    // Fixed BUY-then-SELL order; trades with any other side appear in neither row.
    val rows = listOf(stat("BUY"), stat("SELL"))
    Column {
        TableHeader(listOf("Arah" to 1f, "Trades" to .75f, "Net P/L" to .9f, "Winrate" to .8f, "PF" to .5f, "R:R" to .65f))
        rows.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                TableCell(r.direction, 1f, align = TextAlign.Start, color = if (r.direction == "BUY") AstroColors.Green else AstroColors.Red, weightFont = FontWeight.Bold)
                TableCell(r.trades.toString(), .75f)
                // A zero net counts as a gain and is shown green.
                TableCell(signedMoney(r.net, state.currency), .9f, color = if (r.net >= 0) AstroColors.Green else AstroColors.Red)
                TableCell(String.format(java.util.Locale.US, "%.0f%%", r.winrate), .8f)
                TableCell(r.pf, .5f)
                TableCell(r.rr, .65f)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF272D35)))
    }
}
