package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.JournalState
import id.astro.scalper.data.PeriodOption
import id.astro.scalper.ui.components.PageHeader
import id.astro.scalper.ui.components.PeriodSelector
import id.astro.scalper.ui.theme.AstroColors

// Main journal layout: header, period selector, an optional loading row and the
// scrollable stack of journal cards.
@Composable
fun JournalScreen(
    state: JournalState,
    onPeriodSelected: (PeriodOption) -> Unit,
    loading: Boolean = false,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxSize().padding(start = 11.dp, end = 14.dp)) {
        PageHeader(title = "Jurnal", subtitle = "Automated Scalping-Trading Robot")
        Spacer(Modifier.height(9.dp))
        // weight(1f) gives this scrolling column only the height left below the header and spacer,
        // so the header stays fixed while everything below it scrolls.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        PeriodSelector(selected = state.periodLabel, onPeriodSelected = onPeriodSelected)
        // The cards below still render the current state while loading is true; this row only adds
        // an indicator above them.
        if (loading) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = AstroColors.gold,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
                Text(text = "Memuat data periode...", color = AstroColors.muted, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        MetricsGrid(state)
        Spacer(Modifier.height(11.dp))
        EquityCurveCard(state)
        Spacer(Modifier.height(10.dp))
        StatisticsCard(state)
        Spacer(Modifier.height(10.dp))
        HistoryCard(state)
        // The spacer sits inside the check, so no empty gap is left when there are no
        // transactions.
        if (state.transactions.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            FundHistoryCard(state)
        }
        // This trailing space is inside the scroll area, so the last card does not end flush with
        // the bottom edge.
        Spacer(Modifier.height(18.dp))
        }
    }
}
