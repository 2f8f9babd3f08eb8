package id.astro.scalper.ui

import id.astro.scalper.MainViewModel

/** Stable wrapper for ((Boolean) -> Unit) -> Unit that delegates to vm.disconnectBroker(onDone). */
private class DisconnectBrokerRef(private val vm: MainViewModel) : ((Boolean) -> Unit) -> Unit {
    /**
     * onDone goes straight to vm; this class never calls it itself.
     */
    override fun invoke(onDone: (Boolean) -> Unit) = vm.disconnectBroker(onDone)
}
