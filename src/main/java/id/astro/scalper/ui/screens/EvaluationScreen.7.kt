package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.EvalGroupRow
import id.astro.scalper.ui.theme.AstroColors

// =====================================================================
// Shared cell composables
// =====================================================================

@Composable
private fun RowScope.GroupCell(
    text: String,
    weightFraction: Float,
    align: TextAlign = TextAlign.Unspecified,
    color: Color = AstroColors.text
) {
    // No maxLines here. Inside the fixed 26dp row, wrapped text is cut off rather than growing the
    // row.
    Text(
        text = text,
        modifier = Modifier
            .weight(weightFraction)
            .padding(horizontal = 4.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        textAlign = align,
        overflow = TextOverflow.Clip
    )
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
    // Fixed width with a single clipped line. Long values are truncated instead of widening the
    // column.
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
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // These weights must stay equal to the row cells below, or the header and data columns
            // drift apart. They sum to 5.15, so the label column gets 1.2/5.15, about 23% of the
            // width.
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
                .background(Color(0xFF343B45))
        )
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
                // Sign is read from the formatted text, so "0", an empty string or anything
                // without a leading minus shows green.
                GroupCell(
                    r.net,
                    0.9f,
                    color = if (r.net.startsWith("-")) AstroColors.red else AstroColors.green
                )
                GroupCell(r.duration, 0.75f)
                // Drawdown is always red, whatever its sign.
                GroupCell(r.maxDd, 0.8f, color = AstroColors.red)
            }
        }
        // The header and divider still render when empty, and this placeholder sits under them.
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
