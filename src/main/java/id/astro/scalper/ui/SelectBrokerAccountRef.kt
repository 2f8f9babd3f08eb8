package id.astro.scalper.ui

import id.astro.scalper.MainViewModel

/** Stable wrapper for (String)->Unit that delegates to vm.selectBrokerAccount(id). */
private class SelectBrokerAccountRef(private val vm: MainViewModel) : (String) -> Unit {
    /**
     * The id goes to vm as is; empty or unknown ids are vm's concern.
     */
    override fun invoke(id: String) = vm.selectBrokerAccount(id)
}
