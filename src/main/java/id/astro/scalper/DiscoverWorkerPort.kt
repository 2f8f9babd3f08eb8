package id.astro.scalper

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Probes ports 9100..9119 concurrently and returns the lowest one that answered, or 0 if none did.
suspend fun MainViewModel.discoverWorkerPort(): Int = coroutineScope {
    (9100..9119).toList().map { port ->
        async { probeWorkerPort(this@discoverWorkerPort, port) }
    }.mapNotNull { runCatching { it.await() }.getOrNull() }.firstOrNull() ?: 0
}
