package id.astro.scalper.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.JournalState
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.theme.AstroColors

// Builds the history card: a header row, the trade rows, and an empty-state message.
@Composable
private fun HistoryCard(state: JournalState) {
    AstroCard(padding = 9.dp) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Riwayat Trade & Dana", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("${state.entryCount} entry", color = AstroColors.muted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(7.dp))
        // The clip comes before the border so scrolled rows are cut at the rounded corners and the
        // border draws on top.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, Color(0xFF1E293B), RoundedCornerShape(8.dp))
        ) {
            // Header and data rows share this one horizontal scroll, so their columns stay aligned
            // while the table pans sideways.
            Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                HistoryHeaderRow()
                state.trades.forEach { HistoryDataRow(it) }
                // The header row stays visible above the empty message.
                if (state.trades.isEmpty()) {
                    // Inside the horizontal scroll the width is unbounded, so a fixed width gives
                    // the empty message a box to center in.
                    Box(Modifier.width(320.dp).padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                        Text("Belum ada trade", color = AstroColors.muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
