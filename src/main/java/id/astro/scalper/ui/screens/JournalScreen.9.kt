package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.JournalTrade
import id.astro.scalper.ui.theme.AstroColors

@Composable
private fun HistoryHeaderRow() {
    // Each header cell width must equal the width of the matching cell in HistoryDataRow, or the
    // columns drift out of line.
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
        HistoryHeaderCell("Exit", 42.dp, TextAlign.Center)
        HistoryHeaderCell("Durasi", 50.dp, TextAlign.Center)
        HistoryHeaderCell("Strategi", 60.dp, TextAlign.Center)
    }
}

@Composable
private fun HistoryHeaderCell(text: String, width: Dp, align: TextAlign) {
    // maxLines = 1 cuts longer labels instead of wrapping them inside the fixed-height header row.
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

@Composable
private fun HistoryDataRow(trade: JournalTrade) {
    Row(
        modifier = Modifier.height(30.dp).padding(horizontal = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HistoryCell(trade.no.toString(), 22.dp, TextAlign.Center)
        HistoryCell(trade.time, 78.dp, TextAlign.Start)
        HistoryCell(trade.symbol, 60.dp, TextAlign.Center, AstroColors.gold)
        // Only the exact string "BUY" is green. Any other value, including lowercase "buy", is
        // shown red.
        HistoryCell(trade.side, 42.dp, TextAlign.Center, if (trade.side == "BUY") AstroColors.green else AstroColors.red)
        HistoryCell(trade.entry, 58.dp, TextAlign.End)
        HistoryCell(trade.exit, 56.dp, TextAlign.End)
        HistoryCell(trade.lot, 36.dp, TextAlign.End)
        HistoryCell(trade.pnl, 60.dp, TextAlign.End, if (trade.pnlPositive) AstroColors.green else AstroColors.red, bold = true)
        // Classify the exit reason as TP, SL+ or SL, falling back on the sign of the P/L.
        val reason = when {
            // Keep this check before the plain "SL" check below. "SL+" also starts with "SL" and
            // would otherwise be labelled SL. Upper-casing first makes all three matches
            // case-insensitive.
            trade.exitReason.uppercase().startsWith("SL+") -> "SL+"
            trade.exitReason.uppercase().contains("TP") -> "TP"
            trade.exitReason.uppercase().startsWith("SL") -> "SL"
            // Reached when the reason is empty or has none of the markers above, so the label then
            // rests on pnlPositive alone.
            trade.pnlPositive -> "TP"
            else -> "SL"
        }
        HistoryCell(reason, 42.dp, TextAlign.Center, when (reason) { "TP" -> AstroColors.green; "SL+" -> AstroColors.gold; else -> AstroColors.red })
        HistoryCell(trade.duration, 50.dp, TextAlign.Center)
        HistoryCell(trade.strategy, 60.dp, TextAlign.Center, AstroColors.text)
    }
}
