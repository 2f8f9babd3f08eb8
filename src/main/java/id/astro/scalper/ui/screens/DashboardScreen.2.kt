package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.DashboardState
import id.astro.scalper.data.money
import id.astro.scalper.data.signedMoney
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.components.Sparkline
import id.astro.scalper.ui.theme.AstroColors
import java.util.Locale

// The equity card: the equity balance, today's profit and percentage, the daily loss limit
// bar, and the deposit, withdraw and net row.
@Composable
private fun EquityCard(state: DashboardState) {
    AstroCard(
        contentPadding = 11.dp,
    ) {
        Column {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column {
                    Text("Equity", color = AstroColors.Muted, fontSize = 11.sp)
                    Text(
                        money(state.equity, state.currency),
                        color = AstroColors.TextStrong,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 29.sp,
                        letterSpacing = (-0.6).sp,
                    )
                }
                Column(
                    horizontalAlignment = Alignment.End,
                ) {
                    Text("Hari Ini P/L", color = AstroColors.Muted, fontSize = 11.sp)
                    Text(
                        signedMoney(state.dailyProfit, state.currency),
                        color = if (state.dailyProfit >= 0.0) AstroColors.Green else AstroColors.Red,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 18.sp,
                    )
                    // Negative values already get "-" from format, so only "+" is added, and zero
                    // counts as positive. Locale.US keeps a dot as the decimal separator, e.g.
                    // 1.234 becomes "+1.23%".
                    val pctSign = if (state.dailyProfitPct >= 0.0) "+" else ""
                    Text(
                        "${pctSign}${"%.2f".format(Locale.US, state.dailyProfitPct)}%",
                        color = AstroColors.TextStrong,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            Spacer(Modifier.height(2.dp))
            Sparkline(
                values = state.equityHistory,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp),
                fillTopColor = Color(0x443DDC97),
                fillBottomColor = Color.Transparent,
                verticalPadding = 0f,
            )
            Spacer(Modifier.height(1.dp))

            // Batas Loss Harian
            val unlimitedLoss = state.dailyLossLimit <= 0.0
            // With no limit set, the amount used is derived from today's loss alone: a daily
            // profit of -12.5 gives 12.5, while any profit clamps to 0 rather than showing a
            // negative amount.
            val lossUsed = if (unlimitedLoss) (-state.dailyProfit).coerceAtLeast(0.0) else state.dailyLossUsed
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Batas Loss Harian", color = AstroColors.Muted, fontSize = 10.5.sp)
                // The limited case shows dailyLossUsed as given, while the unlimited case shows
                // the amount derived from today's profit.
                Text(
                    text = if (unlimitedLoss) {
                        "${money(lossUsed, state.currency)} / ∞"
                    } else {
                        "${money(state.dailyLossUsed, state.currency)} / " +
                            money(state.dailyLossLimit, state.currency)
                    },
                    color = AstroColors.Muted,
                    fontSize = 10.5.sp,
                )
            }
            Spacer(Modifier.height(3.dp))
            // An unlimited limit leaves the bar empty and also skips dividing by a zero or
            // negative limit. Otherwise used / limit is clamped to 0..1, so 30 / 100 gives 0.3 and
            // an overspend of 150 / 100 still fills exactly the full width.
            val fraction = if (unlimitedLoss) {
                0f
            } else {
                (state.dailyLossUsed / state.dailyLossLimit).coerceIn(0.0, 1.0).toFloat()
            }
            // The unlimited case is tested first, so its empty bar is drawn dim instead of falling
            // into the fraction <= 0.2 branch.
            val barColor = when {
                unlimitedLoss -> AstroColors.MutedDim
                fraction <= 0.2f -> AstroColors.Red
                fraction <= 0.5f -> AstroColors.Gold
                else -> AstroColors.Green
            }
            // Clip comes before background, so the rounded corners apply to the track and also
            // clip the inner fill drawn inside it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFF262B32)),
            ) {
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fraction)
                        .background(barColor),
                )
            }

            Spacer(Modifier.height(4.dp))
            // Deposit / Withdraw / Net row
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Weights of 1, 1.1 and 1.1 split the row width, and maxLines = 1 keeps each
                // amount to a single line.
                Text(
                    text = "💰 Deposit: ${money(state.deposit, state.currency)}",
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                Text(
                    text = "💸 Withdraw: ${money(state.withdraw, state.currency)}",
                    color = AstroColors.Gold,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1.1f),
                    maxLines = 1,
                )
                Text(
                    text = "📈 Net: ${signedMoney(state.net, state.currency)}",
                    color = if (state.net >= 0.0) AstroColors.Green else AstroColors.Red,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1.1f),
                    maxLines = 1,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}
