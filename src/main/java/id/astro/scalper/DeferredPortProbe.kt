package id.astro.scalper

// Returns the port when a worker answers there with an equity field, otherwise null.
suspend fun DeferredPortProbe(viewModel: MainViewModel, port: Int): Int? {
                    // Each port is queried through its own /w/<port> path prefix.
                    val st = viewModel.api.getObject("/w/$port/api/status")
                    return if (st != null && st.has("equity")) port else null
}
