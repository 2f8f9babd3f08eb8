/*
 * Wraps a MainViewModel as a String callback forwarding to setCredTab.
 */
package id.astro.scalper.ui

import id.astro.scalper.MainViewModel

private class SetCredTabRef(private val vm: MainViewModel) : (String) -> Unit {
    override fun invoke(tab: String) { vm.setCredTab(tab) }
}
