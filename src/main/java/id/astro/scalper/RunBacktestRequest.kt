/*
 * Builds a backtest request from the UI config, posts it, and turns the reply into display strings
 * in state. Numeric text fields accept a comma as the decimal separator and fall back to fixed
 * defaults when they can't be parsed. Every failure path clears backtestRunning and sets
 * backtestError instead of throwing.
 */
package id.astro.scalper

import id.astro.scalper.data.BacktestConfig
import id.astro.scalper.data.BacktestResultUi
import id.astro.scalper.data.signedMoney
import org.json.JSONObject
import java.util.Locale

internal suspend fun MainViewModel.runBacktestRequest(config: BacktestConfig) {
    val params = JSONObject().apply {
        // Keys are lowercased. A value that parses as a number is sent as a double, so "1,5"
        // becomes 1.5; otherwise the raw string is kept.
        config.params.forEach { (k, v) -> put(k.lowercase(Locale.US), v.replace(',', '.').toDoubleOrNull() ?: v) }
    }
    val backtestParams = JSONObject().apply {
        put("initial_deposit", config.deposit.replace(',', '.').toDoubleOrNull() ?: 200.0)
        put("lot_size", config.lot.replace(',', '.').toDoubleOrNull() ?: 0.01)
        put("spread_points", config.spread.replace(',', '.').toDoubleOrNull() ?: 30.0)
        put("commission_per_lot", config.commission.replace(',', '.').toDoubleOrNull() ?: 7.0)
        put("slippage_points", config.slippage.replace(',', '.').toDoubleOrNull() ?: 5.0)
        // Takes the text after the colon, so "1:500" gives 500. A value with no colon is parsed
        // whole.
        put("leverage", config.leverage.substringAfter(':').toIntOrNull() ?: 500)
        // Any model label containing OHLC, in any case, maps to "ohlc". Everything else is sent as
        // "open".
        put("model", if (config.model.contains("OHLC", true)) "ohlc" else "open")
    }
    val body = JSONObject().apply {
        put("strategy", config.strategy)
        put("symbol", config.symbol)
        put("candles", config.candles.toIntOrNull() ?: 500)
        put("params", params)
        put("backtest_params", backtestParams)
    }
    val response = api.postJson("/api/backtest", body)
        ?: run {
            state = state.copy(backtestRunning = false, backtestError = "Backtest gagal: server tidak merespons")
            return
        }
    // A reply without an "ok" field counts as a failure.
    if (!response.optBoolean("ok", false)) {
        state = state.copy(
            backtestRunning = false,
            backtestError = "Backtest gagal: ${response.optString("error", "unknown error")}",
        )
        return
    }

    // Ekstrak statistik dari response backend dan grafik dari `equity_curve` (atau `curve`).
    val result = response.optJSONObject("stats") ?: response.optJSONObject("result") ?: response
    val curve = mutableListOf<Float>()
    (response.optJSONArray("equity_curve") ?: response.optJSONArray("curve"))?.let { arr ->
        for (i in 0 until arr.length()) {
            (arr.opt(i) as? Number)?.toFloat()?.let { curve += it }
        }
    }
    state = state.copy(
        backtestRunning = false,
        backtestResult = BacktestResultUi(
            net = (result.opt("net_profit") as? Number)?.let { signedMoney(it.toDouble(), state.dashboard.currency) } ?: "-",
            trades = result.optInt("total_trades", result.optInt("trades", 0)).toString(),
            winrate = (result.opt("winrate") as? Number)?.let { "%.1f%%".format(Locale.US, it.toDouble()) } ?: "-",
            pf = (result.opt("profit_factor") as? Number)?.let { "%.2f".format(Locale.US, it.toDouble()) } ?: "-",
            maxDd = (result.opt("max_drawdown") as? Number)?.let { "%.1f%%".format(Locale.US, it.toDouble()) } ?: "-",
            equity = curve,
        ),
    )
    showMessage("Backtest selesai")
}
