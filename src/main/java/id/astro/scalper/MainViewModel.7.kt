package id.astro.scalper

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import id.astro.scalper.data.AppPrefs
import id.astro.scalper.data.AppUiState
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.CTraderDirect
import id.astro.scalper.data.ChartIndicators
import id.astro.scalper.data.EvaluationState
import id.astro.scalper.data.JournalState
import id.astro.scalper.data.NavTab
import id.astro.scalper.data.mapChartMarkers
import id.astro.scalper.data.mapNews
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel(
    private val prefs: AppPrefs,
    internal val api: AstroApi,
    private val direct: CTraderDirect
) : ViewModel() {

    var state by mutableStateOf(AppUiState())
        internal set
    private var actionJob: Job? = null
    private var messageJob: Job? = null

    fun selectTab(tab: NavTab) {
        // Captured before the state update, because the action needs the tab being left.
        val old = state.selectedTab
        state = state.copy(selectedTab = tab, chartVisible = false)
        viewModelScope.launch { selectTabAction(tab, old, this@MainViewModel) }
    }

    fun refreshSilently() {
        refreshAll(showToast = false)
    }

    fun refreshNow() {
        refreshAll(showToast = true)
    }

    fun refreshNewsOnly() {
        viewModelScope.launch {
            runCatching {
                api.getObject("/api/news")?.let { state = state.copy(news = it.mapNews()) }
            }
        }
    }

    fun showMessage(text: String) {
        // Cancelling the previous timer stops an older message's delay from clearing a newer
        // message early.
        messageJob?.cancel()
        state = state.copy(message = text)
        messageJob = viewModelScope.launch {
            delay(3200)
            state = state.copy(message = null)
        }
    }

    fun clearMessage() {
        state = state.copy(message = null)
    }

    fun selectPeriod(period: String, label: String) {
        state = state.copy(
            loading = true,
            journal = JournalState(period = period, label = label),
            evaluation = EvaluationState(period = period, label = label)
        )
        viewModelScope.launch {
            try {
                loadJournalAndEvaluation(period, label)
            } finally {
                // In finally, so loading is cleared even when the load throws or the coroutine is
                // cancelled.
                state = state.copy(loading = false)
            }
        }
    }

    fun setFontScale(scale: Float) {
        prefs.fontScale = scale
        // State takes the value read back from prefs, not the argument.
        state = state.copy(fontScale = prefs.fontScale)
    }

    fun toggleBot() {
        // Read at tap time, so the action acts on the state the user saw.
        val running = state.dashboard.botRunning
        actionJob = viewModelScope.launch { toggleBotAction(running, this@MainViewModel) }
    }

    fun tradeAction(path: String, successText: String = "Perintah dikirim") {
        actionJob = viewModelScope.launch {
            val posted = api.postJson(path, "{}")
            if (posted != null) {
                showMessage(successText)
            } else if (path == "/api/trade/close" && state.directStatus == "live" && direct.closeFirstPosition()) {
                showMessage("Perintah tutup posisi dikirim ke cTrader")
            } else {
                showMessage("Gagal mengirim perintah")
            }
            // Status is refreshed after every attempt, including failed ones, so the dashboard
            // shows the real position state.
            refreshStatusOnly()
        }
    }

    fun openChart() {
        // Prefer the strategy of the open trade, then Niejar, then the first strategy
        val openStrategy = if (!state.dashboard.noTrade && state.dashboard.tradeStrategy.isNotBlank()) {
            state.strategies.firstOrNull { it.name.equals(state.dashboard.tradeStrategy, ignoreCase = true) }
        } else {
            null
        }
        val preferred = openStrategy?.backendKey
            ?: state.strategies.firstOrNull { it.name == "Niejar" }?.backendKey
            ?: state.strategies.firstOrNull()?.backendKey
            ?: state.chartStrategy
        state = state.copy(
            chartVisible = true,
            chartStrategy = preferred,
            chartLoading = state.candles.isEmpty(),
            chartIndicators = ChartIndicators()
        )
        viewModelScope.launch {
            launch { loadChartPart1(this@MainViewModel) }
            launch { loadChartPart2(this@MainViewModel) }
        }
    }

    internal suspend fun loadChartMarkers() {
        val markers = api.getObject("/api/chart/exec-markers?limit=300").mapChartMarkers()
        // The fetch may finish after the chart was closed; markers are dropped then rather than
        // written to a hidden chart.
        if (state.chartVisible) {
            state = state.copy(chartMarkers = markers)
        }
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory = MainViewModelFactory(context)
    }

}
