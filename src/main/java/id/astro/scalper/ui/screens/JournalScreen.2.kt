package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.JournalState
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.theme.AstroColors

@Composable
private fun MetricsGrid(state: JournalState) {
    // The order here fixes each value's color, because the color is chosen by list position rather
    // than by label. Moving an entry changes which metric shows green or red.
    val metrics = listOf(
        "Profit Factor" to state.metrics.profitFactor,
        "Win Rate" to state.metrics.winRate,
        "Rata-rata R:R" to state.metrics.avgRr,
        "Expectancy" to state.metrics.expectancy,
        "Max DD" to state.metrics.maxDrawdown,
        "Recovery Factor" to state.metrics.recoveryFactor
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Six entries give two rows of three. A shorter last row would widen its cards, since each
        // card takes an equal share of its row.
        metrics.chunked(3).forEachIndexed { rowIndex, rowMetrics ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowMetrics.forEachIndexed { index, metric ->
                    // Position in the full metrics list, used to pick the value color
                    val globalIndex = rowIndex * 3 + index
                    // The fixed 61dp height keeps cards the same size whatever their text.
                    AstroCard(
                        Modifier
                            .weight(1f)
                            .height(61.dp),
                        padH = 10.dp,
                        padV = 9.dp
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                metric.first,
                                color = AstroColors.muted,
                                fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Spacer(Modifier.height(3.dp))
                            // For example, row 1, index 1 gives position 4 (Max DD), shown in red.
                            // A value of exactly "∞" is drawn larger, at 17sp instead of 14.5sp.
                            Text(
                                metric.second,
                                color = when(globalIndex) {
                                    0 -> AstroColors.green // Profit Factor
                                    4 -> AstroColors.red   // Max DD
                                    3 -> AstroColors.green // Expectancy
                                    else -> AstroColors.textStrong
                                },
                                fontWeight = FontWeight.Bold,
                                fontSize = if (metric.second == "∞") 17.sp else 14.5.sp,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}
