package id.astro.scalper.ui

import id.astro.scalper.MainViewModel

/** Stable wrapper for `() -> Unit` that delegates to vm.loadBroker(). */
private class LoadBrokerRef(private val vm: MainViewModel) : () -> Unit {
    /**
     * This expression body requires vm.loadBroker() to return Unit, matching the interface.
     */
    override fun invoke() = vm.loadBroker()
}
