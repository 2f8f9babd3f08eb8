package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import id.astro.scalper.ui.theme.AstroColors

// Strategy statistics table: a header, one row per strategy and a closing divider line.
@Composable
private fun StrategyTable(state: JournalState) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each weight here must equal the weight passed to the matching cell in the rows below, or
        // header labels drift out of line with their columns.
        TableHeader(listOf(
            "Strategi" to 1.15f,
            "Trades" to 0.75f,
            "Net P/L" to 0.9f,
            "Winrate" to 0.8f,
            "PF" to 0.5f,
            "R:R" to 0.65f
        ))
        // With no strategy stats, only the header and the closing divider are drawn.
        state.strategyStats.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                TableCell(row.strategy, 1.15f, align = TextAlign.Start, weightFont = FontWeight.Bold)
                TableCell(row.trades, 0.75f)
                // Color comes from the netPositive flag, not from the text of net, so the two must
                // agree.
                TableCell(row.net, 0.9f, color = if (row.netPositive) AstroColors.Green else AstroColors.Red)
                TableCell(row.winrate, 0.8f)
                TableCell(row.pf, 0.5f)
                TableCell(row.rr, 0.65f)
            }
        }
        // One-pixel-high full-width divider that closes the table.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF272D35)))
    }
}
