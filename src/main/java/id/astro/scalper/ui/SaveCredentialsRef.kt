package id.astro.scalper.ui

import id.astro.scalper.MainViewModel
import id.astro.scalper.data.CredBlock

/** Stable wrapper for (String, CredBlock)->Unit that delegates to vm.saveCredentials. */
private class SaveCredentialsRef(private val vm: MainViewModel) : (String, CredBlock) -> Unit {
    /**
     * mode and block reach vm unchanged; this class keeps no reference to block.
     */
    override fun invoke(mode: String, block: CredBlock) = vm.saveCredentials(mode, block)
}
