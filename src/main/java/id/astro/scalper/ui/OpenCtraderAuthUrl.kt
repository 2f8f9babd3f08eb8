package id.astro.scalper.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import id.astro.scalper.MainViewModel
import id.astro.scalper.data.AppUiState

/** Opens the broker's OAuth page the server gave in the browser, once. */
fun openCtraderAuthUrl(state: AppUiState, vm: MainViewModel, context: Context) {
    val url = state.ctraderAuthUrl ?: return
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    vm.clearCtraderAuthUrl()
}
