package id.astro.scalper

/** Loads the candles for the opened chart. */
suspend fun MainViewModel.openChartCandles() {
    // Only delegates, so any exception from loadCandles reaches the caller.
    loadCandles()
}
