package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import id.astro.scalper.data.signedMoney
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.icons.AstroIcons
import id.astro.scalper.ui.theme.AstroColors
import java.util.Locale

// This part holds the open-position card of the dashboard screen.
// Members used here, declared elsewhere:
//   @Composable fun HeaderPill(text: String, color: Color)
//   @Composable fun TradeButton(text: String, modifier: Modifier, enabled: Boolean, active: Boolean, accent: Color, pulse: Boolean, onClick: () -> Unit)
//   @Composable fun TradeColumn(label: String, value: String, valueColor: Color, modifier: Modifier)
//   @Composable fun TradeProgressColumn(label: String, value: String, fraction: Float, color: Color, modifier: Modifier, endInset: Dp)
//   fun slFraction(state: DashboardState): Float
//   fun tpFraction(state: DashboardState): Float
//   fun Double.formatPrice(): String
private val BeSilver = Color(0xFFC0C6CF)

@Composable
private fun OpenPositionCard(
    state: DashboardState,
    onTradeAction: (String, String) -> Unit,
    onOpenChart: () -> Unit
) {
    AstroCard(
        border = if (!state.noTrade && (state.tradePnl ?: 0.0) >= 0.0) {
            Color(0xFF2F7C5B)
        } else if (!state.noTrade) {
            Color(0xFF7C343C)
        } else {
            AstroColors.border
        },
        contentPadding = 11.dp
    ) {
        Column {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Posisi Terbuka", color = AstroColors.textStrong, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.weight(1f))
                if (state.noTrade) {
                    // The cooldown pill shows only while seconds remain. At 0 it disappears and
                    // just "No Trade" stays.
                    if (state.cooldownRemainingSec > 0) {
                        // Seconds split into minutes and seconds, so 125 becomes "02:05".
                        // Locale.US keeps ASCII digits whatever the device locale.
                        val mm = state.cooldownRemainingSec / 60
                        val ss = state.cooldownRemainingSec % 60
                        HeaderPill("Cooldown ${String.format(Locale.US, "%02d:%02d", mm, ss)}", AstroColors.muted)
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                    HeaderPill("No Trade", AstroColors.muted)
                } else {
                    HeaderPill(buildString {
                        append(state.tradeSide)
                        if (state.tradeStrategy.isNotBlank()) append(" - ${state.tradeStrategy}")
                    }, if (state.tradeSide == "BUY") AstroColors.green else AstroColors.red)
                    Spacer(modifier = Modifier.width(4.dp))
                    HeaderPill("M5 ${state.candleCountdown}", AstroColors.gold)
                }
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = state.tradeSymbol, color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(4.dp))
            Column {
                Text(text = "Floating PnL:", color = AstroColors.muted, fontSize = 10.5.sp)
                Text(
                    text = if (state.noTrade) "-" else (state.tradePnl ?: 0.0).signedMoney(state.currency),
                    color = if (state.noTrade) AstroColors.muted else if ((state.tradePnl ?: 0.0) >= 0.0) AstroColors.green else AstroColors.red,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 16.sp
                )
            }

            Spacer(modifier = Modifier.height(9.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A price of zero or less means no quote has arrived yet, so it shows "--" instead
                // of a formatted number.
                TradeColumn("Ask", if (state.ask > 0) state.ask.formatPrice() else "--", AstroColors.red, Modifier.weight(0.95f))
                TradeColumn("Bid", if (state.bid > 0) state.bid.formatPrice() else "--", AstroColors.green, Modifier.weight(0.95f))
                TradeColumn("Entry", state.entry, AstroColors.textStrong, Modifier.weight(1f))
                TradeColumn("Lot", state.lot, AstroColors.textStrong, Modifier.weight(0.56f))
                TradeProgressColumn("SL", state.sl, slFraction(state), AstroColors.red, Modifier.weight(1.28f), 5.dp)
                TradeProgressColumn("TP", state.tp, tpFraction(state), AstroColors.green, Modifier.weight(1.28f))
            }

            Spacer(modifier = Modifier.height(7.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Breakeven pulses only when it is enabled, both prices are set and the SL sits
                // less than 0.6 from entry. For example, entry 2000.00 and SL 2000.40 differ by
                // 0.40, so it pulses. A zero price means not yet set and never pulses.
                TradeButton("Breakeven", Modifier.weight(1f), !state.noTrade, state.beEnabled, BeSilver, state.beEnabled && state.entryPrice > 0 && state.slPrice > 0 && kotlin.math.abs(state.slPrice - state.entryPrice) < 0.6) { onTradeAction("sl-be", "Breakeven dikirim") }
                // Trailing Stop pulses once trailingTriggered is set, independent of
                // trailingEnabled.
                TradeButton("◉ Trailing Stop", Modifier.weight(1.18f), !state.noTrade, state.trailingEnabled, AstroColors.gold, state.trailingTriggered) { onTradeAction("trailing", "Trailing Stop dikirim") }
                Box(
                    modifier = Modifier.width(37.dp).height(34.dp).clip(RoundedCornerShape(9.dp)).background(Color.White).clickable { onOpenChart() },
                    contentAlignment = Alignment.Center
                ) {
                    // Color.Unspecified keeps the icon's own colours instead of tinting it.
                    Icon(AstroIcons.candleChart, contentDescription = "Chart", modifier = Modifier.size(23.dp), tint = androidx.compose.ui.graphics.Color.Unspecified)
                }
                TradeButton("Tutup Order", Modifier.weight(1.1f), enabled = !state.noTrade, accent = AstroColors.red) { onTradeAction("close", "Tutup order dikirim") }
            }
        }
    }
}
