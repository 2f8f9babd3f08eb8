/*
 * Polls until the bot reports the expected account and a status that is ready for the dashboard.
 * It then applies that status and returns to the dashboard. Both outcomes clear the selecting and
 * switching flags and report the result to onDone.
 */
package id.astro.scalper

import id.astro.scalper.data.NavTab
import kotlinx.coroutines.delay

// Menunggu bot selesai terhubung ke akun baru dan dashboard untuk akun itu siap (maks. 30 percobaan).
internal suspend fun MainViewModel.waitForBrokerAccount(expectedAccountId: String, mode: String, onDone: ((Boolean) -> Unit)?) {
    var ready = false
    for (attempt in 0 until 30) {
        // The wait comes before each check, so 30 tries span at least 90 seconds.
        delay(3000)
        loadBrokerStatus()
        if (state.broker.connected && state.broker.accountId == expectedAccountId) {
            val status = api.getObject("/api/status")
            // A null status, or a dashboard not yet ready for this mode, keeps the loop polling.
            if (status != null && isDashboardReady(status, mode)) {
                applyStatus(status)
                applyDailyEquityCurve()
                ready = true
                break
            }
        }
    }
    if (ready) {
        state = state.copy(
            broker = state.broker.copy(selecting = false, switchError = null),
            dashboard = state.dashboard.copy(switchingAccount = false, switchingText = ""),
        )
        // The dashboard tab is selected before onDone(true) runs.
        selectTab(NavTab.DASHBOARD)
        onDone?.invoke(true)
    } else {
        state = state.copy(
            broker = state.broker.copy(
                selecting = false,
                switchError = "Bot belum selesai terhubung ke akun baru. Coba lagi atau periksa koneksi.",
            ),
            dashboard = state.dashboard.copy(switchingAccount = false, switchingText = ""),
        )
        onDone?.invoke(false)
    }
}
