package id.astro.scalper.ui

import id.astro.scalper.MainViewModel

/**
 * Wraps a MainViewModel as a no-argument function calling closeChart.
 */
private class CloseChartRef(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() { vm.closeChart() }
}
