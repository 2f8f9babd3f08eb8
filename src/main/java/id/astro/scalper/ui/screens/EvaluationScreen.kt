package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.EvalSummary
import id.astro.scalper.data.EvaluationState
import id.astro.scalper.data.JournalTrade
import id.astro.scalper.data.PeriodOption
import id.astro.scalper.ui.components.PageHeader
import id.astro.scalper.ui.components.Panel
import id.astro.scalper.ui.components.PeriodSelector
import id.astro.scalper.ui.theme.AstroColors
import kotlin.math.roundToInt

@Composable
fun EvaluationScreen(
    state: EvaluationState,
    onPeriodSelected: (PeriodOption) -> Unit,
    journalTrades: List<JournalTrade> = emptyList(),
    loading: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Strategy summary card yang sedang di-expand (klik -> trade history). null = semua tertutup.
    var expandedStrategy by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 11.dp, end = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PageHeader(
            title = "Evaluation",
            subtitle = "Evaluasi performa strategi"
        )

        Spacer(modifier = Modifier.height(9.dp))
        // weight(1f) gives the scrolling area only the height left under the header, so the header
        // stays fixed while the period selector, cards and table scroll.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            PeriodSelector(label = state.periodLabel, onPeriodSelected = onPeriodSelected)

            // Loading indicator saat ambil data periode
            if (loading) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = AstroColors.gold,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Memuat data periode...",
                        color = AstroColors.muted,
                        fontSize = 11.sp
                    )
                }
            }

            // Strategy summary cards — tiap card bisa di-klik expand untuk lihat list trade
            Spacer(modifier = Modifier.height(11.dp))
            // Only the first four summaries get cards; any beyond that appear only in the
            // comparison table.
            state.summaries.take(4).forEach { summary ->
                val expanded = expandedStrategy == summary.name
                // filter trade utk strategi ini (case-insensitive)
                val stratTrades = journalTrades.filter { it.strategy.equals(summary.name, ignoreCase = true) }
                SummaryCard(
                    summary = summary,
                    expanded = expanded,
                    trades = stratTrades,
                    onClick = {
                        expandedStrategy = if (expandedStrategy == summary.name) null else summary.name
                    }
                )
                Spacer(modifier = Modifier.height(7.dp))
            }

            // fallback ke summary tunggal (hanya saat daftar summaries kosong)
            if (state.summaries.isEmpty() && state.summary.name.isNotBlank() && state.summary.name != "-") {
                val summary = state.summary
                // This uses the same expandedStrategy as the list cards, so the toggle rules are
                // the same.
                val expanded = expandedStrategy == state.summary.name
                val stratTrades = journalTrades.filter { it.strategy.equals(state.summary.name, ignoreCase = true) }
                SummaryCard(
                    summary = summary,
                    expanded = expanded,
                    trades = stratTrades,
                    onClick = {
                        expandedStrategy = if (expandedStrategy == state.summary.name) null else state.summary.name
                    }
                )
                Spacer(modifier = Modifier.height(7.dp))
            }

            Spacer(modifier = Modifier.height(3.dp))
            EvaluationTableCard(state)
            Spacer(modifier = Modifier.height(18.dp))
        }
    }
}

@Composable
private fun SummaryCard(summary: EvalSummary, expanded: Boolean, trades: List<JournalTrade> = emptyList(), onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .then(if (summary.active) Modifier.background(Brush.linearGradient(listOf(AstroColors.green, Color(0xFF202020)))) else Modifier.background(AstroColors.panel2))
            .border(1.dp, if (summary.active) Color.Transparent else Color(0xFF303030), RoundedCornerShape(8.dp))
            // klik -> expand/collapse list trade strategi ini
            .clickable { onClick() }
            .padding(9.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(
                text = if (summary.active) "AKTIF" else "NONAKTIF",
                modifier = Modifier
                    
                    .background(if (summary.active) AstroColors.green else AstroColors.border, RoundedCornerShape(8.dp))
                    .padding(horizontal = 7.dp),
                color = if (summary.active) Color(0xFF020402) else Color(0xFFCAB581),
                fontWeight = FontWeight.Bold,
                fontSize = 8.sp,
                maxLines = 1
            )
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(if (summary.active) AstroColors.green else AstroColors.panel, RoundedCornerShape(5.dp))
                    .border(1.dp, AstroColors.border, RoundedCornerShape(5.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text("AI", color = if (summary.active) Color(0xFF020402) else Color.White, fontWeight = FontWeight.Black, fontSize = 8.sp)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(summary.name, color = if (summary.active) Color(0xFF020402) else Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("${summary.asset} · ${summary.tf}", color = if (summary.active) Color(0xFF222222) else Color(0xFFA0A0A0), fontSize = 8.sp)
            }
            // Win Rate eksplisit + persen
            Column(horizontalAlignment = Alignment.End) {
                Text("Win Rate", color = if (summary.active) Color(0xFF333333) else AstroColors.text, fontSize = 8.sp, fontWeight = FontWeight.Medium)
                Text(
                    text = "${summary.winPct.roundToInt()}%",
                    color = when {
                        // An active card always uses dark text, whatever the win rate.
                        summary.active -> Color(0xFF020402)
                        summary.winPct >= 60 -> AstroColors.green
                        summary.winPct >= 45 -> AstroColors.orange
                        else -> AstroColors.red
                    },
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )
                Text(summary.pnl, color = if (summary.active) Color(0xFF222222) else Color(0xFF7DD3FC), fontSize = 8.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(modifier = Modifier.height(7.dp))
        LinearProgressIndicator(
            progress = { (summary.winPct / 100f).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(8.dp)),
            color = if (summary.active) Color(0xFF020402) else AstroColors.green,
            trackColor = if (summary.active) Color(0xFF666666) else Color(0xFF303030)
        )
        // chevron indikator klik-to-expand
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                null,
                tint = if (summary.active) Color(0xFF333333) else AstroColors.muted,
                modifier = Modifier.size(14.dp)
            )
            // The count is shown even when it is zero, as "Lihat 0 trade".
            Text(
                if (expanded) "Sembunyikan trade" else "Lihat ${trades.size} trade",
                color = if (summary.active) Color(0xFF333333) else AstroColors.muted,
                fontSize = 8.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // Expanded trade history untuk strategi ini
        if (expanded) {
            Spacer(modifier = Modifier.height(8.dp))
            if (trades.isEmpty()) {
                Text("Belum ada trade untuk strategi ini.", color = AstroColors.muted, fontSize = 9.sp)
            } else {
                // Every matching trade is drawn inside the scrolling column with no limit, so a
                // long history makes this card tall.
                trades.forEach { t ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("${t.code} ${t.direction}", color = if (summary.active) Color(0xFF020402) else Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                        // The sign is added by hand and the value formatted as an absolute number:
                        // -3.456 gives "-3.46" and 0.0 gives "+0.00". format uses the default
                        // locale, so the decimal separator can be a comma.
                        Text("${if (t.pnl >= 0) "+" else "-"}${"%.2f".format(kotlin.math.abs(t.pnl))}", color = if (t.pnl >= 0) AstroColors.green else AstroColors.red, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }
                    // A divider follows every trade, the last one included.
                    Divider(color = if (summary.active) AstroColors.green else AstroColors.border, thickness = 1.dp)
                }
            }
        }
    }
}

@Composable
private fun EvaluationTableCard(state: EvaluationState) {
    Panel(modifier = Modifier.fillMaxWidth()) {
        Text("Perbandingan Strategi", color = AstroColors.white, fontWeight = FontWeight.Bold, fontSize = 10.sp)
        // zebra striping
        state.rows.forEachIndexed { i, row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (i % 2 == 0) Color.Transparent else Color(0x0A0E0E12), RoundedCornerShape(3.dp))
                    .padding(horizontal = 2.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The selection marker needs an exact, case-sensitive match with state.selected.
                val selected = row.strategy == state.selected
                Icon(if (selected) Icons.Default.RadioButtonChecked else Icons.Default.RadioButtonUnchecked, null, tint = if (selected) AstroColors.green else AstroColors.muted, modifier = Modifier.size(11.dp))
                Text(row.strategy, color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 6.dp))
                // The fixed widths (48, 42 and 44 dp) keep the value columns lined up from row to
                // row; the name column takes the rest.
                Text(row.pnlPct, color = AstroColors.green, fontSize = 9.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, modifier = Modifier.width(48.dp))
                Text(row.winRate, color = Color.White, fontSize = 9.sp, textAlign = TextAlign.End, modifier = Modifier.width(42.dp))
                Text(row.score, color = Color(0xFF7DD3FC), fontSize = 9.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.End, modifier = Modifier.width(44.dp))
            }
            // Dividers go only between rows, so there is none after the last row and none when
            // rows is empty.
            if (i < state.rows.lastIndex) Divider(color = AstroColors.border, thickness = 1.dp)
        }
    }
}
