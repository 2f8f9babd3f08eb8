// STAND-IN, not the real bot: the bot server's computed reports (journal, summary, evaluation, SL+ audit,
// transactions, chart indicators, backtest), each worked out from BotState's trades, cash flows and candles.
package stubs

import java.time.Instant
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

private class Stats(ts: List<Trade>) {
    val n = ts.size
    val wins = ts.count { it.pnl > 0 }
    val net = r2(ts.sumOf { it.pnl })
    val grossWin = ts.filter { it.pnl > 0 }.sumOf { it.pnl }
    val grossLoss = -ts.filter { it.pnl < 0 }.sumOf { it.pnl }
    val winrate = if (n == 0) 0.0 else r2(wins * 100.0 / n)
    val pf: Any = if (grossLoss > 0) r2(grossWin / grossLoss) else if (grossWin > 0) "∞" else 0.0
    val rr = if (wins == 0 || wins == n) "-" else String.format(Locale.US, "1:%.2f", (grossWin / wins) / (grossLoss / (n - wins)))
    val durMin = if (n == 0) 0.0 else r2(ts.sumOf { (it.closeTs - it.openTs) / 60.0 } / n)
    /** Deepest fall of the running P/L (money, <= 0). */
    val maxDd = run {
        var run = 0.0; var peak = 0.0; var dd = 0.0
        ts.forEach { run += it.pnl; peak = max(peak, run); dd = minOf(dd, run - peak) }
        r2(dd)
    }
}

private fun dur(t: Trade) = ((t.closeTs - t.openTs) / 60).let { if (it >= 60) "${it / 60}h ${it % 60}m" else "${it}m" }

fun BotState.journal(period: String?): JSONObject {
    val ts = tradesIn(period)
    val s = Stats(ts)
    var eq = balanceAt(ts.firstOrNull()?.closeTs ?: window(period).last)
    val curve = listOf(jobj("equity" to eq)) + ts.map { eq = r2(eq + it.pnl); jobj("equity" to eq, "time" to it.closeTs) }
    var peak = 0.0; var ddPct = 0.0
    curve.forEach { val e = it.getDouble("equity"); peak = max(peak, e); if (peak > 0) ddPct = max(ddPct, (peak - e) / peak * 100) }
    return jobj("" to true, "period" to (period ?: "all"), "total_trades" to s.n, "winrate" to s.winrate, "profit_factor" to s.pf,
        "rr_ratio" to s.rr, "expectancy" to if (s.n == 0) 0.0 else r2(s.net / s.n), "max_drawdown_pct" to r2(ddPct),
        "recovery_factor" to if (s.maxDd < 0) r2(s.net / -s.maxDd) else 0.0, "equity_curve_r" to s.net, "equity_curve" to curve,
        "trades" to ts.reversed().map {
            jobj("" to it.pnl, "time" to fmt(it.closeTs, "yyyy-MM-dd HH:mm"), "symbol" to "XAUUSD", "side" to it.side, "entry" to it.entry,
                "exit" to it.exit, "duration" to dur(it), "strategy" to label(it.strategy), "exit_reason" to it.reason)
        })
}

private fun <K> rows(ts: List<Trade>, key: (Trade) -> K) = ts.groupBy(key).map { (k, g) -> k to Stats(g) }

fun BotState.summary(period: String?): JSONObject {
    val ts = tradesIn(period)
    return jobj("" to true, "period" to (period ?: "all"),
        "by_asset" to rows(ts) { "XAUUSD" }.map { (k, s) -> jobj("name" to k, "trades" to s.n, "net" to s.net, "winrate" to s.winrate, "" to s.pf) },
        "by_strategy" to rows(ts) { label(it.strategy) }.sortedByDescending { it.second.net }.map { (k, s) ->
            jobj("name" to k, "trades" to s.n, "wins" to s.wins, "losses" to s.n - s.wins, "net" to s.net, "winrate" to s.winrate, "rr" to s.rr, "" to s.pf)
        })
}

fun BotState.evaluation(period: String?): JSONObject {
    val ts = tradesIn(period)
    fun group(key: (Trade) -> String?) = rows(ts.filter { key(it) != null }) { key(it)!! }.map { (k, s) ->
        jobj("label" to k, "total" to s.n, "winrate" to s.winrate, "net" to s.net, "avg_dur_min" to s.durMin, "max_dd" to s.maxDd)
    }
    val hour = { t: Trade -> Instant.ofEpochSecond(t.closeTs).atZone(ZONE).hour }
    return jobj("period" to (period ?: "all"),
        "by_hour" to group { "%02d:00".format(hour(it)) },
        "by_session" to group { when (hour(it)) { in 7..11 -> "Asia (07-12)"; in 12..16 -> "London (12-17)"; in 17..21 -> "New York (17-22)"; else -> null } },
        "by_day" to group { fmt(it.closeTs, "EEEE") })
}

fun BotState.audit(period: String?, limit: Int): JSONObject {
    val ts = tradesIn(period).takeLast(limit)
    val items = ts.map { t ->
        val gap = r2(t.pnlAt(t.tp) - t.pnl)
        jobj("status" to "closed", "outcome" to if (t.pnl > 0) "TP_FULL" else "SL_FULL", "ts_close" to t.closeTs, "strategy" to t.strategy,
            "strategy_label" to label(t.strategy), "side" to t.side, "initial_entry" to t.entry, "entry" to t.entry, "exit" to t.exit,
            "initial_tp" to t.tp, "initial_sl" to t.sl, "pnl_actual" to t.pnl, "" to t.pnl, "decision_gap_usd" to gap, "note" to t.reason)
    } + listOfNotNull(open?.let { t ->
        jobj("status" to "watching", "outcome" to "", "ts_close" to nowS(), "strategy" to t.strategy, "strategy_label" to label(t.strategy),
            "side" to t.side, "initial_entry" to t.entry, "entry" to t.entry, "exit" to price, "initial_tp" to t.tp, "initial_sl" to t.sl,
            "pnl_actual" to floating(), "" to floating(), "decision_gap_usd" to r2(t.pnlAt(t.tp) - floating()), "note" to "Posisi terbuka")
    })
    return jobj("" to true, "summary" to jobj("watching" to (if (open != null) 1 else 0),
        "TP_FULL" to ts.count { it.pnl > 0 }, "SL_FULL" to ts.count { it.pnl <= 0 }), "items" to items)
}

fun BotState.transactions(period: String?) = window(period).let { w ->
    jobj("transactions" to cash.filter { it.ts in w }.map {
        jobj("" to "tx-${it.id}", "type" to it.type, "amount" to it.amount, "currency" to currency,
            "date" to fmt(it.ts, "yyyy-MM-dd"), "note" to it.note, "timestamp" to fmt(it.ts, "yyyy-MM-dd'T'HH:mm:ss"))
    })
}

fun BotState.chartIndicators(strategy: String, count: Int): JSONObject {
    val s = strat(strategy) ?: strategies.first()
    val v = Signal(this, s)
    val bars = v.bars
    val from = max(0, bars.size - count)
    var sum = 0.0
    val vwap = bars.mapIndexed { i, b -> sum += (b[2] + b[3] + b[4]) / 3; sum / (i + 1) }
    fun series(xs: List<Double>) = (from until bars.size).map { jobj("time" to bars[it][0].toLong(), "value" to r2(xs[it])) }
    fun donchian(hi: Boolean) = bars.indices.map { i ->
        val w = bars.subList(max(0, i - v.lookback), max(1, i))
        if (hi) w.maxOf { it[2] } else w.minOf { it[3] }
    }
    val recent = bars.takeLast(10)
    return jobj("strategy" to strategy,
        "series" to jobj("vwap" to series(vwap), "donchian_high" to series(donchian(true)), "donchian_low" to series(donchian(false)),
            "" to series(v.emaFast)),
        "latest" to jobj("vwap" to r2(vwap.last()), "breakout_high" to v.high, "breakout_low" to v.low,
            "swing_high" to r2(recent.maxOf { it[2] }), "swing_low" to r2(recent.minOf { it[3] }), "buy_trigger" to v.high,
            "sell_trigger" to v.low, "allowed_sides" to listOf(v.side), "lookback" to v.lookback, "" to r2(v.emaFast.last())))
}

/** A deterministic backtest over the last `candles` bars: long/short on crosses of two EMAs, with the posted costs. */
fun BotState.backtest(body: JSONObject): JSONObject {
    val bp = body.optJSONObject("backtest_params") ?: JSONObject()
    val params = body.optJSONObject("params") ?: JSONObject()
    val key = body.optString("strategy")
    // The app's form names a strategy by the label it lists.
    val strat = strat(key) ?: strategies.firstOrNull { it.label == key } ?: return jobj("ok" to false, "error" to "unknown strategy '$key'")
    val count = body.optInt("candles", 0)
    val deposit = bp.optDouble("initial_deposit", 0.0)
    val lot = bp.optDouble("lot_size", 0.01)
    if (count <= 0) return jobj("ok" to false, "error" to "no candles to test")
    if (deposit <= 0) return jobj("ok" to false, "error" to "initial deposit must be above 0")
    if (lot <= 0) return jobj("ok" to false, "error" to "lot size must be above 0")
    val fast = params.optInt("ema_fast", strat.config.optInt("ema_fast", 12))
    val slow = params.optInt("ema_slow", strat.config.optInt("ema_slow", 26))
    val bars = bars().takeLast(count)
    if (bars.size <= slow) return jobj("ok" to false, "error" to "need more than $slow candles")
    val closes = bars.map { it[4] }
    val f = ema(closes, fast)
    val s = ema(closes, slow)
    val cost = (bp.optDouble("spread_points", 0.0) + bp.optDouble("slippage_points", 0.0)) * 0.01 * lot * 100 + bp.optDouble("commission_per_lot", 0.0) * lot
    val leverage = bp.optDouble("leverage", 500.0)
    val atOpen = bp.optString("model", "open") != "ohlc"
    var equity = deposit
    var peak = deposit
    var dd = 0.0
    val pnls = mutableListOf<Double>()
    val curve = mutableListOf(deposit)
    var side = 0
    var entry = 0.0
    for (i in 1 until bars.size - 1) {
        val cross = when { f[i - 1] <= s[i - 1] && f[i] > s[i] -> 1; f[i - 1] >= s[i - 1] && f[i] < s[i] -> -1; else -> 0 }
        if (cross == 0 || cross == side) continue
        val px = if (atOpen) bars[i + 1][1] else bars[i][4]
        if (side != 0) {
            val p = r2((px - entry) * side * lot * 100 - cost)
            pnls += p; equity = r2(equity + p); curve += equity
            peak = max(peak, equity); dd = max(dd, (peak - equity) / peak * 100)
        }
        side = if (px * lot * 100 / leverage <= equity) cross else 0
        entry = px
    }
    val (grossWin, grossLoss) = pnls.filter { it > 0 }.sum() to -pnls.filter { it < 0 }.sum()
    val stats = jobj("net_profit" to r2(equity - deposit), "total_trades" to pnls.size,
        "winrate" to if (pnls.isEmpty()) 0.0 else r2(pnls.count { it > 0 } * 100.0 / pnls.size),
        "profit_factor" to if (grossLoss > 0) r2(grossWin / grossLoss) else 0.0, "max_drawdown" to r2(dd))
    return jobj("ok" to true, "strategy" to strat.name, "symbol" to body.optString("symbol", "XAUUSD"), "stats" to stats, "equity_curve" to curve)
}
