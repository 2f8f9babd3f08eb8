package id.astro.scalper

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.scalper.data.AppUiState
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.BacktestConfig
import id.astro.scalper.data.DashboardState
import id.astro.scalper.data.NavTab
import id.astro.scalper.data.ProfileState
import id.astro.scalper.data.mapStatus
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel : ViewModel() {
    private var refreshJob: Job? = null
    private var pollJob: Job? = null
    private var statusPolling = false
    private var wsConnected = false
    lateinit var api: AstroApi

    fun runBacktest(config: BacktestConfig) {
        // Clears the previous result and error first, so old output is not shown during a new run.
        setState(state.copy(backtestRunning = true, backtestResult = null, backtestError = null))
        viewModelScope.launch {
            val result = api.runBacktest(config)
            setState(state.copy(backtestRunning = false, backtestResult = result))
        }
    }

    /**
     * Polling lightweight status di interval cepat.
     * Jika WebSocket aktif, polling dikurangi (interval lebih panjang).
     * Tab-specific data (chart, journal) di-poll sesuai tab aktif.
     */
    private fun startPolling() {
        pollJob = viewModelScope.launch {
            var tick = 0
            while (isActive) {
                // Interval lebih panjang jika WebSocket sudah aktif
                delay(if (wsConnected) 1_000L else 500L)
                refreshStatusOnly()
                loadStrategiesOnly()
                tick++
                if (tick % 4 == 0) loadLogsOnly()   // logs tiap 4 tick
                if (tick % 10 == 0) {
                    // transactions, risk dan data tab tiap 10 tick
                    loadTransactionsOnly()
                    loadRiskOnly()
                    when (state.selectedTab) {
                        NavTab.JOURNAL, NavTab.EVALUATION -> {
                            loadJournalAndEvaluation(state.journal.period, state.journal.periodLabel)
                        }
                        NavTab.STRATEGY -> loadStrategiesOnly()
                        else -> Unit
                    }
                }
                // Candles di-poll bila chart aktif
                if (state.chartVisible) {
                    loadCandles()
                    // Load chart markers dari REST tiap 5 tick
                    if (tick % 5 == 0) loadChartMarkers()
                }
            }
        }
    }

    /** Refresh status, lalu muat semua data. */
    private fun refreshAll(showToast: Boolean) {
        // Only one full refresh at a time; a call made while one is running is dropped, along with
        // its toast.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            setState(state.copy(isAppLoading = true, error = null))
            val dashboardJob = api.getObject("/api/status")
            val dashboard = dashboardJob
            if (dashboard == null) {
                setState(
                    state.copy(
                        dashboard = state.dashboard.copy(
                            connected = false,
                            statusText = if (state.dashboard.switchingAccount) "Menghubungkan…" else "Offline"
                        ),
                        error = "Server tidak dapat dihubungi",
                        isAppLoading = false,
                        wsConnected = false
                    )
                )
                if (showToast) showMessage("Server tidak dapat dihubungi")
                // Stops before loadEverything, so nothing else is fetched while the server is
                // unreachable.
                return@launch
            }

            applyStatus(dashboard)
            applyDailyEquityCurve()
            setState(state.copy(isAppLoading = false, wsConnected = dashboard.optBoolean("connected", false)))
            if (showToast) showMessage("Data diperbarui")
            // Muat sisa data
            loadEverything()
        }
    }

    /**
     * Poll hanya /api/status — update harga/posisi/flag tanpa fetch data berat.
     */
    fun refreshStatusOnly() {
        // Guards against overlapping /api/status requests, since the poll loop can call this again
        // every 500 ms while a slow request is still running.
        if (statusPolling) return
        statusPolling = true
        viewModelScope.launch {
            try {
                val dashboard = api.getObject("/api/status") ?: run {
                    setState(state.copy(
                        dashboard = state.dashboard.copy(
                            connected = false,
                            statusText = if (state.dashboard.switchingAccount) "Menghubungkan…" else "Offline"
                        )
                    ))
                    return@launch
                }
                applyStatus(dashboard)
                applyDailyEquityCurve()
                setState(state.copy(wsConnected = dashboard.optBoolean("connected", false)))
            } finally {
                // Runs even after return@launch on a null response, so the guard is always cleared
                // and polling cannot stall.
                statusPolling = false
            }
        }
    }

    /** Terapkan field /api/status ke state. Dipakai refreshAll dan refreshStatusOnly. */
    fun applyStatus(dashboard: JSONObject) {
        // Saat switching account dan response status belum membawa equity,
        // abaikan dan pertahankan nilai lama.
        if (state.dashboard.switchingAccount && !dashboard.has("equity")) return
        val mapped = mapStatus(dashboard, state.dashboard)
        // Bila harga live langsung tersedia, pakai bid/ask tersebut.
        val fresh = if (state.directStatus == "live" && state.directBid > 0.0) {
            mapped.copy(ask = state.directAsk, bid = state.directBid)
        } else {
            mapped
        }
        // A missing "connected" field counts as disconnected.
        val nowConnected = dashboard.optBoolean("connected", false)
        setState(
            state.copy(
                dashboard = fresh,
                profile = state.profile.copy(
                    accountType  = dashboard.optString("mode", "LIVE").uppercase(Locale.US),
                    accountMode  = dashboard.optString("mode", "LIVE")
                        .let { it.lowercase(Locale.US).replaceFirstChar(Char::uppercase) },
                ),
                connectedOnce = false,
                wsConnected   = nowConnected,
            )
        )
    }
}
