package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.EvaluationState
import id.astro.scalper.data.TsKind
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.components.SegmentedTabs
import id.astro.scalper.ui.theme.AstroColors

// Evaluation card with a tab switcher: the last tab shows the TS audit section,
// the others show the rows grouped by hour, session or day.
@Composable
private fun EvaluationTableCard(state: EvaluationState) {
    var tab by remember { mutableIntStateOf(0) }
    // This is kept at card level rather than inside the audit branch, so the chosen filter
    // survives switching to another tab and back.
    var tsFilter by remember { mutableStateOf<TsKind?>(null) }
    AstroCard(padding = 10.dp) {
        Column {
            Text("Evaluation: Hour, Session, Duration", color = AstroColors.textStrong, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            // The label order fixes the indices checked below: 0 is hour, 1 is session, 2 is day
            // and 3 is TS audit. Reordering the labels means updating those checks.
            SegmentedTabs(listOf("Per Jam", "By Session", "Per Hari", "TS Audit"), tab, { tab = it }, height = 34.dp, textSize = 9.8f)
            Spacer(Modifier.height(6.dp))
            // Only index 2 reaches the else branch, because index 3 is handled first.
            if (tab == 3) TsAuditSection(state, tsFilter) { tsFilter = it }
            else GroupTable(when (tab) { 0 -> state.byHour; 1 -> state.bySession; else -> state.byDay })
        }
    }
}
