package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.JournalState
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.components.SegmentedTabs
import id.astro.scalper.ui.components.Sparkline
import id.astro.scalper.ui.theme.AstroColors

@Composable
private fun EquityCurveCard(state: JournalState) {
    AstroCard(padding = 10.dp) {
        Column {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Kurva Ekuitas (P/L)", color = AstroColors.textStrong, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold)
                // Takes the leftover width, pushing the equity label right.
                Spacer(Modifier.weight(1f))
                Text(state.equityLabel, color = AstroColors.green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(5.dp))
            // Fill colour is ARGB with alpha 0x44, about 27% opaque.
            Sparkline(state.equityCurve, Modifier.fillMaxWidth().height(74.dp),
                color = Color(0x443DDC97), fill = true, baselineY = 0.62f, height = 1.8f)
        }
    }
}

/**
 * The tab is kept with remember, not rememberSaveable, so it resets to 0 on activity recreation.
 */
@Composable
private fun StatisticsCard(state: JournalState) {
    // 0 = per strategy, 1 = per direction
    var tab by remember { mutableIntStateOf(0) }
    AstroCard(padding = 10.dp) {
        Column {
            Text("Statistik", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            // Label order sets the indices checked below: "Per Strategi" is 0, "Per Arah" is 1.
            SegmentedTabs(listOf("Per Strategi", "Per Arah"), tab, { tab = it }, height = 34.dp, fontSize = 10.5f)
            Spacer(Modifier.height(8.dp))
            // Only 1 picks the direction table; any other value shows strategies.
            if (tab == 1) DirectionTable(state) else StrategyTable(state)
        }
    }
}
