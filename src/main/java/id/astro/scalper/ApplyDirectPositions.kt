/*
 * Turns a position list into the dashboard's trade fields, as formatted text for display and as
 * raw prices alongside.
 */
package id.astro.scalper

import id.astro.scalper.data.DirectPosition
import java.util.Locale

// Shows the first open position on the dashboard, or a flat state when there is none.
fun applyDirectPositions(viewModel: MainViewModel, list: List<DirectPosition>) {
    val p = list.firstOrNull()
    viewModel.state = viewModel.state.copy(
        dashboard = if (p == null) viewModel.state.dashboard.copy(noTrade = true, tradeSide = "No Trade", entry = "--", lot = "--", sl = "--", tp = "--", entryPrice = 0.0, slPrice = 0.0, tpPrice = 0.0) else {
            // Side code 1 shows as BUY; every other value, 0 included, shows as SELL.
            val side = if (p.side == 1) "BUY" else "SELL"
            val openFmt = String.format(Locale.US, "%.2f", p.openPrice)
            // Locale.US keeps a dot as the decimal point; lot is volume / 10000, so volume 100
            // gives "0.01"; a stop loss or take profit of 0 or below shows "--", while its raw
            // price field keeps that value.
            viewModel.state.dashboard.copy(
                noTrade = false,
                tradeSide = side,
                entry = openFmt,
                lot = String.format(Locale.US, "%.2f", p.volume / 10_000.0),
                sl = if (p.stopLoss > 0) String.format(Locale.US, "%.2f", p.stopLoss) else "--",
                tp = if (p.takeProfit > 0) String.format(Locale.US, "%.2f", p.takeProfit) else "--",
                entryPrice = p.openPrice,
                slPrice = p.stopLoss, tpPrice = p.takeProfit
            )
        }
    )
}
