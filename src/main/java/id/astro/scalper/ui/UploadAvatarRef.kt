package id.astro.scalper.ui

import id.astro.scalper.MainViewModel

/** Stable wrapper for (String)->Unit that delegates to vm.uploadAvatar(dataUrl). */
private class UploadAvatarRef(private val vm: MainViewModel) : (String) -> Unit {
    /**
     * Passes the data URL through unchanged, with no parsing or checks.
     */
    override fun invoke(dataUrl: String) = vm.uploadAvatar(dataUrl)
}
