package id.astro.scalper.ui

import id.astro.scalper.MainViewModel

/**
 * Stable wrapper for (String, String, String, (Boolean,String)->Unit)->Unit that delegates to vm.changePassword(old, new, confirm, callback).
 */
private class ChangePasswordRef(private val vm: MainViewModel) : (String, String, String, (Boolean, String?) -> Unit) -> Unit {
    /**
     * The Boolean and nullable message come from vm; this class adds no validation.
     */
    override fun invoke(old: String, new: String, confirm: String, callback: (Boolean, String?) -> Unit) = vm.changePassword(old, new, confirm, callback)
}
