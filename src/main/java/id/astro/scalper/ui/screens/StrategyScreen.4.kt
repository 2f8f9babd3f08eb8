/*
 * Renders the strategy list tab: a count of active strategies, then one row per strategy inside a
 * card. Tapping a row's checkbox area reports the strategy's backend key through onToggle, and
 * tapping elsewhere on the row opens an inline configuration card. Only one strategy is expanded
 * at a time, tracked by a remembered nullable key. The list is never changed here, so checkboxes
 * and pills only update when the caller passes in new items.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.StrategyItem
import id.astro.scalper.ui.components.ActivePill
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.components.CheckBoxGreen
import id.astro.scalper.ui.icons.AstroIcons
import id.astro.scalper.ui.theme.AstroColors
import kotlin.math.roundToInt

@Composable
private fun StrategyListTab(
    strategies: List<StrategyItem>,
    onToggle: (String) -> Unit,
) {
    // Holds the backend key of the single expanded strategy, or null when none is open; it
    // survives recomposition but is lost when this composable leaves the composition.
    val expanded = remember { mutableStateOf<String?>(null) }
    // Counts only active items, so three strategies with two active show "2 of 3 selected"; an
    // empty list shows "0 of 0 selected".
    val selectedCount = strategies.count { it.active }

    Text(
        "$selectedCount of ${strategies.size} selected",
        color = AstroColors.muted,
        fontSize = 11.sp,
        modifier = Modifier.padding(bottom = 7.dp),
    )

    AstroCard(padding = 0.dp) {
        Column(modifier = Modifier.padding(horizontal = 11.dp)) {
            strategies.forEachIndexed { index, strategy ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(49.dp)
                        .clickable {
                            // Tapping the open row closes it, and tapping another row replaces the
                            // key, which closes the previous one. Strategies sharing a backendKey
                            // expand and collapse together.
                            if (expanded.value == strategy.backendKey) expanded.value = null
                            else expanded.value = strategy.backendKey
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This inner clickable takes taps in the 31dp checkbox area, so toggling a
                    // strategy does not also expand or collapse its row.
                    Box(
                        modifier = Modifier
                            .size(31.dp)
                            .clickable { onToggle(strategy.backendKey) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Shows strategy.active directly with no local state, so the tick changes
                        // only after onToggle leads the caller to supply an updated item.
                        CheckBoxGreen(enabled = strategy.active)
                    }
                    Spacer(Modifier.width(9.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            strategy.name,
                            color = AstroColors.textStrong,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            strategy.description,
                            color = AstroColors.muted,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (strategy.active) ActivePill() else InactivePill()
                    Spacer(Modifier.width(6.dp))
                    // The same chevron is used whether the row is open or closed; an expanded row
                    // only shifts it 2dp to the right.
                    Icon(
                        AstroIcons.chevronRight,
                        contentDescription = null,
                        tint = AstroColors.mutedDim,
                        modifier = Modifier
                            .size(13.dp)
                            .then(if (expanded.value == strategy.backendKey) Modifier.padding(start = 2.dp) else Modifier),
                    )
                }
                // The editor sits inside the same column, directly below its row and above the
                // divider, pushing later rows down.
                if (expanded.value == strategy.backendKey) {
                    StrategyEditorCard(strategy)
                }
                // Dividers are drawn only between rows, never after the last one.
                if (index != strategies.lastIndex) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Color(0xFF2A3038)),
                    )
                }
            }
        }
    }
}

@Composable
private fun StrategyEditorCard(strategy: StrategyItem) {
    AstroCard(modifier = Modifier.padding(bottom = 8.dp)) {
        Column(modifier = Modifier.padding(9.dp)) {
            Row {
                Text("Configuration", color = Color(0xFF7CB8FF), fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                ActivePill()
            }
            Spacer(Modifier.height(8.dp))
            // The body fraction is scaled to a whole percent, for example 0.153 becomes 15.3,
            // rounds to 15 and shows "15%"; cooldown is shown in seconds, for example 30 becomes
            // "30s".
            listOf(
                "Min body %" to "${(strategy.minCandleBodyPct * 100).roundToInt()}%",
                "Cooldown" to "${strategy.minTimeBetweenTradesSec}s",
                "Exit style" to strategy.exitStrategy,
            ).forEach { (label, value) ->
                ConfigRow(label, value)
            }
            // Free-form params follow the fixed rows in the map's iteration order, and a key
            // matching a fixed label appears as a second row.
            strategy.params.forEach { (k, v) -> ConfigRow(k, v) }
        }
    }
}

@Composable
private fun ConfigRow(label: String, value: String) {
    // The label takes all remaining width through its weight, which pushes the value to the right
    // edge at its natural width.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, color = AstroColors.muted, fontSize = 11.sp, modifier = Modifier.weight(1f))
        Text(value, color = AstroColors.mutedMedium, fontSize = 11.sp, textAlign = TextAlign.End)
    }
}

@Composable
private fun InactivePill() {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(Color(0xFF1A2438))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        Text("INACTIVE", color = AstroColors.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
