package id.astro.scalper

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.ChartIndicators
import id.astro.scalper.data.RiskConfig
import id.astro.scalper.data.mapCandles
import id.astro.scalper.data.mapChartIndicators
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel : ViewModel() {

    private val api = AstroApi()
    private var actionJob: Job? = null

    fun selectChartStrategy(backendKey: String) {
        state = state.copy(
            chartLoading = state.candles.isEmpty(),
            chartStrategy = backendKey,
            chartIndicators = ChartIndicators(),
        )
        viewModelScope.launch { loadCandles() }
    }

    fun closeChart() {
        state = state.copy(chartVisible = false)
    }

    private suspend fun loadCandles() {
        val strategy = state.chartStrategy
        // Candles streamed by the live connection are reused instead of being fetched again.
        val useDirectCandles = state.directStatus == "live" && state.candles.isNotEmpty()
        var newCandles = state.candles
        if (!useDirectCandles) {
            // The timestamp parameter makes each URL unique so a cached response is not reused.
            val bust = System.currentTimeMillis()
            val fetched = mapCandles(api.getObject("/api/candles?count=150&_=$bust"))
            // An empty or failed fetch keeps the candles already shown.
            if (fetched.isNotEmpty()) newCandles = fetched
        }
        var newIndicators = state.chartIndicators
        // selectChartStrategy resets the indicators, so a strategy change forces this fetch, while
        // repeat loads for the same strategy skip it.
        if (state.chartIndicators.strategy != strategy) {
            val bust = System.currentTimeMillis()
            val fetchedInd = mapChartIndicators(
                api.getObject("/api/chart/indicators?strategy=$strategy&count=150&_=$bust")
            )
            // A response for a different strategy is discarded so indicators never mismatch the
            // selected strategy.
            if (fetchedInd.strategy == strategy) newIndicators = fetchedInd
        }
        // Results are applied only while the chart is open. If it was closed during the fetch they
        // are dropped, and chartLoading keeps its old value.
        if (state.chartVisible) {
            state = state.copy(
                chartLoading = false,
                candles = newCandles,
                chartIndicators = newIndicators,
            )
        }
    }

    fun openStrategyDetail(backendKey: String) {
        state = state.copy(strategyDetail = null, strategyDetailKey = backendKey)
        viewModelScope.launch { loadStrategyDetail(backendKey) }
    }

    fun closeStrategyDetail() {
        state = state.copy(strategyDetail = null, strategyDetailKey = null)
    }

    fun toggleStrategy(backendKey: String) {
        val item = state.strategies.firstOrNull { it.backendKey == backendKey } ?: return
        if (!state.liveConnected) {
            showMessage("Server live tidak terhubung")
            return
        }
        actionJob = viewModelScope.launch {
            val res = api.postJson("/api/strategies/toggle", JSONObject().put("name", backendKey))
            if (res != null) {
                state = state.copy(
                    strategies = state.strategies.map {
                        // Flips relative to the active flag captured when the toggle was tapped,
                        // not the current state.
                        if (it.backendKey == backendKey) it.copy(active = !item.active) else it
                    }
                )
                showMessage("${item.name} " + if (item.active) "dinonaktifkan" else "diaktifkan")
            } else {
                showMessage("Gagal mengubah strategi")
            }
        }
    }

    fun saveRisk(config: RiskConfig) {
        actionJob = viewModelScope.launch {
            // Limits entered in account currency are converted back to USD for the backend.
            val toUsd = { raw: String, fallback: Double ->
                val v = raw.replace(',', '.').toDoubleOrNull() ?: fallback
                if (config.limitsInAcctCurrency && config.fxRate > 0.0) v / config.fxRate else v
            }
            val payload = JSONObject().apply {
                put("MAX_RISK_PER_TRADE", config.riskPerTrade.replace(',', '.').toDoubleOrNull() ?: 10.0)
                put("MAX_DAILY_LOSS", toUsd(config.dailyLoss, 50.0))
                put("MAX_DAILY_PROFIT", toUsd(config.dailyTarget, 200.0))
                put("MAX_TRADES_PER_DAY", config.maxTrades.toIntOrNull() ?: 50)
                put("COOLDOWN_AFTER_CLOSE_SEC", config.cooldownClose.toIntOrNull() ?: 120)
                put("REENTRY_GUARD_MIN", config.guardReentry.replace(',', '.').toDoubleOrNull() ?: 3.0)
                put("LOT_XAU", config.lotSize.replace(',', '.').toDoubleOrNull() ?: 0.01)
                put("MAX_SPREAD_XAUUSD", config.maxSpread.replace(',', '.').toDoubleOrNull() ?: 1.0)
                put("REENTRY_BREAK_ATR", config.guardBreak.replace(',', '.').toDoubleOrNull() ?: 0.4)
                put("NEWS_FILTER_ENABLED", config.newsFilter)
            }
            if (api.postJson("/api/strategy/update", payload) == null) {
                showMessage("Gagal menyimpan Global Risk")
                return@launch
            }
            state = state.copy(risk = config)
            loadRiskOnly()
            val d0 = state.dashboard
            val newLimit = state.risk.dailyLoss.replace(',', '.').toDoubleOrNull() ?: d0.dailyBudget
            // Limit 50 with dailyProfit -20 gives remaining 30 and effective 50. Profit 15 gives
            // 65 for both. Profit -60 floors remaining at 0.
            val newRemaining = max(0.0, newLimit + d0.dailyProfit)
            val newEffective = newLimit + max(0.0, d0.dailyProfit)
            state = state.copy(
                dashboard = d0.copy(
                    dailyBudget = newLimit,
                    dailyRemaining = newRemaining,
                    dailyEffectiveBudget = newEffective,
                )
            )
            showMessage("Global Risk disimpan")
        }
    }

    fun toggleNewsFilter(enabled: Boolean) {
        // The news guard always follows the news filter flag.
        val updated = state.risk.copy(newsFilter = enabled, newsGuard = enabled)
        state = state.copy(risk = updated)
        saveRisk(updated)
    }
}
