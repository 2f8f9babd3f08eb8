package id.astro.scalper.ui

import id.astro.scalper.MainViewModel
import id.astro.scalper.data.NavTab

/** Stable wrapper for (NavTab)->Unit that delegates to vm.selectTab(tab). A class rather than
 *  an `object`, since it has to capture the `vm` instance. */
private class SelectTabRef(private val vm: MainViewModel) : (NavTab) -> Unit {
    /**
     * Instances compare by identity, since equals is not overridden here.
     */
    override fun invoke(tab: NavTab) = vm.selectTab(tab)
}
