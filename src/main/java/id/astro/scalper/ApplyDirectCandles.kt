/*
 * Puts a fetched candle list on the chart and clears its loading flag.
 */
package id.astro.scalper

import id.astro.scalper.data.Candle

fun applyDirectCandles(viewModel: MainViewModel, list: List<Candle>) {
    viewModel.state = viewModel.state.copy(chartLoading = false, candles = list)
}
