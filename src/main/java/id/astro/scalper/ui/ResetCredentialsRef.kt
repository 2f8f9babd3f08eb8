package id.astro.scalper.ui

import id.astro.scalper.MainViewModel

/** Stable wrapper for (String)->Unit that delegates to vm.resetCredentials(type). */
private class ResetCredentialsRef(private val vm: MainViewModel) : (String) -> Unit {
    /**
     * type is forwarded unchanged; which values are valid is decided by vm.
     */
    override fun invoke(type: String) = vm.resetCredentials(type)
}
