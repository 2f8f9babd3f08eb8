package id.astro.scalper

suspend fun toggleBot(running: Boolean, model: MainViewModel) {
    val path = if (running) "/api/control/stop" else "/api/control/start"
    val r = model.api.postJson(path, "{}")
    model.showMessage(
        when {
            r == null -> "Gagal menghubungi server"
            running -> "Bot dihentikan"
            else -> "Bot dijalankan"
        }
    )
    model.refreshStatusOnly()
}
