package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.JournalState
import id.astro.scalper.ui.theme.AstroColors

@Composable
private fun AssetTable(state: JournalState) {
    Column {
        // Header weights must equal the TableCell weights in the same order, or the labels drift
        // off their columns. The weights sum to 4.2, so "Aset" gets 1.2/4.2, about 29% of the row.
        TableHeader(listOf("Aset" to 1.2f, "Trades" to 0.75f, "Net P/L" to 0.9f, "Winrate" to 0.8f, "PF" to 0.55f))
        state.assetStats.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TableCell(row.asset, 1.2f, TextAlign.Start, weightFont = FontWeight.Bold)
                TableCell(row.trades, 0.75f)
                // Only the net value changes color, using the netPositive flag; the other cells
                // keep the default text color.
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
        // The first column is start-aligned and the rest end-aligned, matching the asset cell
        // (Start) and the other cells (default End).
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
    // This divider is a second child beside the Row, so it sits under the header only because the
    // caller is a Column.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF2A3038)))
}

/**
 * The RowScope receiver is what allows Modifier.weight, so this is only callable inside a Row.
 */
@Composable
private fun RowScope.TableCell(
    text: String,
    weightFraction: Float,
    align: TextAlign = TextAlign.End,
    color: androidx.compose.ui.graphics.Color = AstroColors.text,
    weightFont: FontWeight? = FontWeight.Medium
) {
    Text(
        text,
        modifier = Modifier.weight(weightFraction),
        color = color,
        fontSize = 12.sp,
        fontWeight = weightFont,
        textAlign = align,
        maxLines = 1
    )
}

@Composable
private fun CalendarHeader(monthLabel: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconBubble(Icons.Filled.ChevronLeft)
        // Equal-weight spacers on both sides keep the month label centered between the two
        // chevrons.
        Spacer(modifier = Modifier.weight(1f))
        Text(monthLabel, color = AstroColors.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(modifier = Modifier.weight(1f))
        IconBubble(Icons.Filled.ChevronRight)
    }
}

@Composable
private fun PeriodSummaryRow(weekValue: String, summaryValue: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text("Weekly", color = AstroColors.muted2, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(weekValue, color = AstroColors.green, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(modifier = Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            Text("Total", color = AstroColors.muted2, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(summaryValue, color = AstroColors.green, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

@Composable
private fun DayLabelsRow() {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The week starts on Monday, and weight(1f) gives each day an equal seventh of the width
        // after spacing.
        listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su").forEach { day ->
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text(day, color = AstroColors.muted2, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
