/*
 * Suspending wrapper that only delegates to loadBrokerStatus, adding no other work.
 */
package id.astro.scalper

suspend fun MainViewModel.loadBrokerStatusTask() {
    loadBrokerStatus()
}
