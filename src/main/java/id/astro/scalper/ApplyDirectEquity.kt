/*
 * Writes a new equity figure into the dashboard, leaving other state unchanged.
 */
package id.astro.scalper

fun applyDirectEquity(viewModel: MainViewModel, equity: Double) {
    viewModel.state = viewModel.state.copy(dashboard = viewModel.state.dashboard.copy(equity = equity))
}
