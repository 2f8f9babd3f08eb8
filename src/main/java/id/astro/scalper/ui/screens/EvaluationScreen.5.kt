package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.EvaluationState
import id.astro.scalper.data.TsAuditRow
import id.astro.scalper.data.TsKind
import id.astro.scalper.ui.theme.AstroColors

// TS audit section of the evaluation screen: its filter chips,
// the column header row and the list of audit rows, or a notice when none match.
@Composable
private fun TsAuditSection(state: EvaluationState, filter: TsKind?, onFilter: (TsKind?) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The total chip is selected when no filter is set, and tapping it clears the filter.
        AuditChip("Total TS: ${state.totalTs}", AstroColors.blue, filter == null) { onFilter(null) }
        AuditChip("Watching: ${state.watching}", AstroColors.gold, filter == TsKind.WATCHING) { onFilter(TsKind.WATCHING) }
        AuditChip("TP after close: ${state.tpAfterClose}", AstroColors.gold, filter == TsKind.TP) { onFilter(TsKind.TP) }
        AuditChip("SL after close: ${state.slAfterClose}", AstroColors.green, filter == TsKind.SL) { onFilter(TsKind.SL) }
    }
    Spacer(Modifier.height(6.dp))
    // The filtered list is recomputed only when the rows or the filter change. A null filter shows
    // every row.
    val rows = remember(state.tsRows, filter) {
        if (filter == null) state.tsRows else state.tsRows.filter { it.kind == filter }
    }
    // 706.dp is the header's column widths plus its 2.dp side padding:
    // 64+50+36+53+51+63+53+53+53+66+52+110 = 704, plus 2+2 = 706. Change it whenever a column
    // width changes.
    val tableWidth = 706.dp
    // Header, divider and rows share one horizontally scrolling column, so they stay aligned on
    // screens narrower than the table.
    Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        Column {
            Row(Modifier.height(24.dp).padding(horizontal = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                TsHeader("Close", 64.dp, TextAlign.Start); TsHeader("Strategi", 50.dp, TextAlign.Start); TsHeader("Side", 36.dp, TextAlign.Start)
                TsHeader("Entry", 53.dp, TextAlign.End); TsHeader("Exit", 51.dp, TextAlign.End); TsHeader("Final Status", 63.dp, TextAlign.Start)
                TsHeader("TP Asli", 53.dp, TextAlign.End); TsHeader("SL Asli", 53.dp, TextAlign.End); TsHeader("PnL TS", 53.dp, TextAlign.End)
                TsHeader("Est. Full TP", 66.dp, TextAlign.End); TsHeader("Selisih", 52.dp, TextAlign.End); TsHeader("Keterangan", 110.dp, TextAlign.Start)
            }
            Box(Modifier.width(tableWidth).height(1.dp).background(Color(0xFF343B45)))
            rows.forEach { row -> TsRow(row) }
            // This notice appears below the header whenever no rows match, including when there
            // are no rows at all.
            if (rows.isEmpty()) Text("Tidak ada data pada filter ini", Modifier.padding(16.dp, 18.dp), color = AstroColors.muted, fontSize = 11.sp)
        }
    }
}
