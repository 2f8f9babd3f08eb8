/*
 * Provides small Compose pieces for a strategy screen: two helpers that read and replace a
 * RiskConfig held in a MutableState, a thin divider, and one row of a news list. Assigning through
 * the helper is what notifies composables that read the state, so they recompose. The news row
 * puts a stretching title and time column on the left and the impact label on the right.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.NewsItem
import id.astro.scalper.data.RiskConfig
import id.astro.scalper.ui.theme.AstroColors

/**
 * Swaps in the whole config object; Compose tracks the assignment, not changes inside the object.
 */
private fun setRiskConfig(form: MutableState<RiskConfig>, config: RiskConfig) { form.value = config }

/**
 * Reading this inside a composable subscribes that composable to later replacements.
 */
private fun getRiskConfig(form: MutableState<RiskConfig>): RiskConfig {
    return form.value
}

@Composable
private fun DividerLine() {
    // Full-width bar 1dp tall with a fixed dark fill, used as a separator.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color(0xFF2A3038))
    )
}

@Composable
private fun NewsRow(item: NewsItem) {
    // A fixed 37dp height fits the title and time lines at 10.5sp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(37.dp)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column the width left after the impact label, so long titles
        // shrink rather than push the label off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                item.title,
                color = AstroColors.textStrong,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The time line is limited to one line but has no ellipsis, so overlong text is cut
            // off.
            Text(
                item.time,
                color = AstroColors.mutedDim,
                fontSize = 10.5.sp,
                maxLines = 1
            )
        }
        // High-impact news is shown in red, everything else in gold
        Text(
            item.impact,
            color = if (item.impact.equals("High", true)) AstroColors.red else AstroColors.gold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
