package id.astro.scalper.ui

import id.astro.scalper.data.AppUiState

/** At start, a logged-in app with the lock screen on and a PIN set opens locked. */
fun autoLock(state: AppUiState, setLocked: (Boolean) -> Unit) {
    if (state.loggedIn && state.lockscreenEnabled && state.hasPin) setLocked(true)
}
