/*
 * Stores the latest bid, ask and latency, and copies bid and ask into the dashboard.
 */
package id.astro.scalper

fun applyDirectQuote(viewModel: MainViewModel, bid: Double, ask: Double, latency: Long) {
    viewModel.state = viewModel.state.copy(dashboard = viewModel.state.dashboard.copy(ask = ask, bid = bid), directBid = bid, directAsk = ask, directLatencyMs = latency)
}
