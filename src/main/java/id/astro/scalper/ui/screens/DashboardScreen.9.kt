package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.DashboardState
import id.astro.scalper.data.LogEntry
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.theme.AstroColors

// Lists the latest log entries in a card, adding a market-closed entry when the market is shut.
@Composable
private fun LogTicker(state: DashboardState) {
    // A non-empty entry list wins over the single logText and logTime pair.
    val base = when {
        state.logEntries.isNotEmpty() -> state.logEntries
        state.logText.isNotBlank() -> listOf(LogEntry(state.logTime, state.logText))
        else -> emptyList()
    }
    val entries = if (state.marketClosed) {
        // The closed entry borrows the newest log's time, or logTime when the list is empty; with
        // no time at all it is left out.
        val closeTime = base.lastOrNull()?.time ?: state.logTime
        if (closeTime.isNotBlank()) base + LogEntry(closeTime, "🌙 Market Closed · Weekend") else base
    } else base
    AstroCard(color = Color(0xFF2B323B), cornerRadius = 8.dp, padding = 0.dp) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text("Log Terakhir", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Only the two newest lines show, so an appended market-closed entry always appears
            // last.
            entries.takeLast(2).forEach { LogLine(it) }
        }
    }
}
