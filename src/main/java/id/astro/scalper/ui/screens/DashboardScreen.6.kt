package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import id.astro.scalper.data.DashboardState
import id.astro.scalper.ui.theme.AstroColors
import java.text.DecimalFormat

// Fraction of the way from entry to stop-loss; 0 unless the open trade is losing.
private fun slFraction(state: DashboardState): Float {
    if (state.noTrade || state.entryPrice <= 0 || state.slPrice <= 0) return 0f
    val pnl = state.tradePnl ?: 0.0
    if (pnl >= 0) return 0f
    // A BUY is measured against the bid and a SELL against the ask, so progress follows the side
    // the position would close on.
    val price = if (state.tradeSide == "BUY") state.bid else state.ask
    if (price <= 0) return 0f
    val frac = if (state.tradeSide == "BUY") {
        (state.entryPrice - price) / (state.entryPrice - state.slPrice)
    } else {
        (price - state.entryPrice) / (state.slPrice - state.entryPrice)
    }
    // Clamped so a price past the stop still reads as 1; with entry 100, SL 90 and bid 95, a BUY
    // gives 0.5.
    return frac.toFloat().coerceIn(0f, 1f)
}

// Fraction of the way from entry to take-profit; 0 unless the open trade is winning.
private fun tpFraction(state: DashboardState): Float {
    if (state.noTrade || state.entryPrice <= 0 || state.tpPrice <= 0) return 0f
    val pnl = state.tradePnl ?: 0.0
    if (pnl <= 0) return 0f
    val price = if (state.tradeSide == "BUY") state.bid else state.ask
    if (price <= 0) return 0f
    val frac = if (state.tradeSide == "BUY") {
        (price - state.entryPrice) / (state.tpPrice - state.entryPrice)
    } else {
        (state.entryPrice - price) / (state.entryPrice - state.tpPrice)
    }
    // With entry 100, TP 80 and ask 95, a SELL gives 0.25; overshooting the target caps at 1.
    return frac.toFloat().coerceIn(0f, 1f)
}

// ── Small composables ────────────────────────────────────────────────────────

@Composable
private fun HeaderPill(text: String, color: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.1f))
            .border(1.dp, color.copy(alpha = 0.55f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(text = text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

private fun Double.formatPrice(): String = DecimalFormat("#,##0.00")
    .apply { decimalFormatSymbols = decimalFormatSymbols.apply { decimalSeparator = '.'; groupingSeparator = ',' } }
    .format(this)

@Composable
private fun TradeColumn(
    label: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = label, color = AstroColors.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(3.dp))
        Text(text = value, color = valueColor, fontSize = 12.sp, fontWeight = FontWeight.Normal, maxLines = 1)
    }
}
