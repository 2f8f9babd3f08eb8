/*
 * Starts or stops the bot on the server, reports the outcome as a message, then refreshes the
 * status.
 */
package id.astro.scalper

suspend fun sendBotToggle(running: Boolean, viewModel: MainViewModel) {
    // The running flag is the current state, so true sends stop.
    val path = if (running) "/api/control/stop" else "/api/control/start"
    val response = viewModel.api.postJson(path, "{}")
    viewModel.showMessage(
        when {
            response == null -> "Gagal menghubungi server"
            running -> "Bot dihentikan"
            else -> "Bot dijalankan"
        }
    )
    viewModel.refreshStatusOnly()
}
