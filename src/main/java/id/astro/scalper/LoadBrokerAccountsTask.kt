/*
 * Suspending wrapper that only delegates to loadBrokerAccounts on the view model.
 */
package id.astro.scalper

suspend fun MainViewModel.loadBrokerAccountsTask() {
    loadBrokerAccounts()
}
