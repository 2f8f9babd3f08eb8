package id.astro.scalper

/** Loads the markers for the opened chart. */
suspend fun MainViewModel.openChartMarkers() {
    // Only delegates, so any exception from loadChartMarkers reaches the caller.
    loadChartMarkers()
}
