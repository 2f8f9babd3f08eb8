/*
 * Wraps a MainViewModel as a Boolean callback forwarding to setCredEditing.
 */
package id.astro.scalper.ui

import id.astro.scalper.MainViewModel

private class SetCredEditingRef(private val vm: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(editing: Boolean) { vm.setCredEditing(editing) }
}
