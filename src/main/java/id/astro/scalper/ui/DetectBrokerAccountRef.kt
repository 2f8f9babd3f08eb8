package id.astro.scalper.ui

import id.astro.scalper.MainViewModel
import id.astro.scalper.data.CredBlock

/** Stable wrapper for (String, CredBlock, ((String?)->Unit)?)->Unit that delegates to vm.detectBrokerAccount(mode, block, callback). */
private class DetectBrokerAccountRef(private val vm: MainViewModel) : (String, CredBlock, ((String?) -> Unit)?) -> Unit {
    /**
     * A null callback is forwarded as null, and the String it receives may be null.
     */
    override fun invoke(mode: String, block: CredBlock, callback: ((String?) -> Unit)?) = vm.detectBrokerAccount(mode, block, callback)
}
