package id.astro.scalper

// Returns the port when a worker answers there with an equity field, otherwise null.
suspend fun probeWorkerPort(viewModel: MainViewModel, port: Int): Int? {
    // Each port is queried through its own /w/<port> path prefix.
    val status = viewModel.api.getObject("/w/$port/api/status")
    return if (status != null && status.has("equity")) port else null
}
