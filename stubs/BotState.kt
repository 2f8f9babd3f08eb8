// STAND-IN, not the real bot: the in-memory state behind BotServer (the bot server the app calls at
// /api/*) and OpenApiServer, seeded from stubs/bot-seed.json. POSTs change it; every GET is computed from it.
// There is no strategy engine: trades come from the seed and from the app's (or a test's) own actions.
package stubs

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

internal fun jwrap(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is List<*> -> JSONArray().also { a -> v.forEach { a.put(jwrap(it)) } }
    is Double -> if (v.isFinite()) v else JSONObject.NULL
    else -> v
}

internal fun jobj(vararg p: Pair<String, Any?>): JSONObject = JSONObject().also { o -> p.forEach { (k, v) -> o.put(k, jwrap(v)) } }

internal fun r2(x: Double) = Math.round(x * 100) / 100.0
internal fun nowS() = System.currentTimeMillis() / 1000
internal val ZONE: ZoneId = ZoneId.of("Asia/Jakarta")
internal fun fmt(ts: Long, pattern: String): String =
    DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(ZONE).format(Instant.ofEpochSecond(ts))

class Trade(val id: Long, val side: String, val entry: Double, val lots: Double, val strategy: String, val openTs: Long, val sl: Double, val tp: Double) {
    var exit = 0.0
    var closeTs = 0L
    var reason = ""
    val sign get() = if (side == "BUY") 1 else -1
    fun pnlAt(p: Double) = r2((p - entry) * sign * lots * 100)
    val pnl get() = pnlAt(exit)
}

class Cash(val id: Int, val type: String, val amount: Double, val ts: Long, val note: String)

class Strat(val name: String, val label: String, val description: String, var active: Boolean, val defaults: JSONObject, var config: JSONObject)

class BotState(seedFile: File = File("stubs/bot-seed.json")) {
    val seed = JSONObject(seedFile.readText())
    val start = nowS()
    val account: String = seed.getString("account")
    var password: String = seed.getString("password")
    val licenseKey: String = seed.getString("license_key")
    val token: String = seed.getString("session_token")
    val workerPort = seed.getInt("worker_port")
    val currency: String = seed.getString("currency")
    val spread = seed.getDouble("spread")
    var running = seed.getBoolean("running")
    var breakEven = seed.getBoolean("break_even")
    var trailing = seed.getBoolean("trailing")
    var avatar = ""
    var lastCloseTs = 0L
    val risk: JSONObject = seed.getJSONObject("risk")
    val backtestConfig: JSONObject = seed.getJSONObject("backtest")
    val ctraderApp: JSONObject = seed.getJSONObject("ctrader_app")
    val credentials: JSONObject = seed.getJSONObject("credentials")
    private val broker = seed.getJSONObject("broker")
    var brokerConnected = broker.getBoolean("connected")
    var activeAccountId: String = broker.getString("active_account_id")
    var connectedAt = start
    val accounts: List<JSONObject> = list(broker.getJSONArray("accounts"))
    val cash = list(seed.getJSONArray("cash_flows")).mapIndexed { i, c ->
        Cash(i + 1, c.getString("type"), c.getDouble("amount"), start - c.getLong("days_ago") * 86400, c.getString("note"))
    }.toMutableList()
    val strategies = list(seed.getJSONArray("strategies")).map { s ->
        val d = s.getJSONObject("defaults")
        val cfg = JSONObject(d.toString()).also { c -> s.optJSONObject("config")?.let { o -> o.keys().forEach { c.put(it, o.get(it)) } } }
        Strat(s.getString("name"), s.getString("label"), s.getString("description"), s.optBoolean("active", true), d, cfg)
    }
    val logs = mutableListOf<String>()
    private var nextId = 900_001L

    /** M5 bars [time, open, high, low, close] from the seed's price path; [bars] makes the last close follow [price]. */
    val path: MutableList<DoubleArray> = seed.getJSONObject("price_path").let { pp ->
        val n = pp.getInt("bars")
        val waves = list(pp.getJSONArray("waves"), JSONArray::getJSONArray)
        val closes = (0 until n).map { i ->
            pp.getDouble("base") + pp.getDouble("drift") * i + waves.sumOf { w -> w.getDouble(0) * sin(2 * PI * i / w.getDouble(1)) }
        }
        val anchor = start / 300 * 300
        closes.mapIndexed { i, c ->
            val o = if (i == 0) c else closes[i - 1]
            val wick = 0.3 + 0.2 * abs(sin(i * 1.7))
            doubleArrayOf((anchor - (n - 1 - i) * 300).toDouble(), o, max(o, c) + wick, min(o, c) - wick, c)
        }.toMutableList()
    }
    var price = r2(path.last()[4])
    val ask get() = r2(price + spread)

    var open: Trade? = null
    val closed = mutableListOf<Trade>()
    var onEvent: (String) -> Unit = {}

    init {
        for (t in list(seed.getJSONArray("trades"))) {
            closed += trade(t, t.getDouble("entry"), start - t.getLong("minutes_ago") * 60).apply {
                exit = t.getDouble("exit"); closeTs = openTs + t.getLong("duration_min") * 60; reason = t.getString("exit_reason")
            }
        }
        closed.sortBy { it.closeTs }
        lastCloseTs = closed.lastOrNull()?.closeTs ?: 0L
        seed.optJSONObject("open_trade")?.let { t -> open = trade(t, r2(price + t.getDouble("entry_offset")), start - t.getLong("minutes_ago") * 60) }
        log(if (running) "Bot berjalan" else "Bot berhenti")
        open?.let { log("Posisi ${it.side} XAUUSD dibuka @ ${it.entry} (${it.strategy})") }
    }

    private fun trade(t: JSONObject, entry: Double, ts: Long) = Trade(nextId++, t.getString("side"), entry, t.getDouble("lots"),
        t.getString("strategy"), ts, r2(entry + t.getDouble("sl_offset")), r2(entry + t.getDouble("tp_offset")))

    fun log(text: String) { logs += fmt(nowS(), "HH:mm:ss") + " " + text }
    fun strat(name: String?) = strategies.firstOrNull { it.name == name }
    fun label(key: String) = strat(key)?.label ?: key
    fun bars(): List<DoubleArray> = path.dropLast(1) + path.last().copyOf().also { b -> b[4] = price; b[2] = max(b[2], price); b[3] = min(b[3], price) }
    fun floating() = open?.let { it.pnlAt(if (it.sign > 0) price else ask) } ?: 0.0
    fun balanceAt(ts: Long) = r2(cash.filter { it.ts < ts }.sumOf { if (it.type == "deposit") it.amount else -it.amount } +
        closed.filter { it.closeTs < ts }.sumOf { it.pnl })
    fun balance() = balanceAt(Long.MAX_VALUE)
    fun equity() = r2(balance() + floating())
    fun activeAccount() = accounts.firstOrNull { it.getString("account_id") == activeAccountId } ?: accounts.first()

    /** Period windows (rolling, so "today" is the last 24 h); an unknown period means all. */
    fun window(period: String?): LongRange {
        val now = nowS() + 1
        val day = 86_400L
        return when (period?.lowercase()) {
            "today" -> now - day..now
            "yesterday" -> now - 2 * day until now - day
            "week", "7d", "this_week" -> now - 7 * day..now
            "month", "30d", "this_month" -> now - 30 * day..now
            else -> 0L..now
        }
    }

    fun tradesIn(period: String?) = window(period).let { w -> closed.filter { it.closeTs in w } }

    fun openTrade(side: String, strategy: String = strategies.first { it.active }.name, lots: Double = risk.optDouble("", 0.01)): Trade {
        val entry = if (side == "BUY") ask else price
        val s = if (side == "BUY") 1 else -1
        return Trade(nextId++, side, entry, lots, strategy, nowS(), r2(entry - s * 5.0), r2(entry + s * 10.0)).also {
            open = it
            log("Posisi $side XAUUSD dibuka @ $entry (${it.strategy})")
            onEvent("trade_opened")
        }
    }

    fun closeOpen(reason: String): Trade? {
        val t = open ?: return null
        t.exit = if (t.sign > 0) price else ask
        t.closeTs = nowS(); t.reason = reason
        open = null; closed += t; lastCloseTs = t.closeTs
        log("Posisi ${t.side} XAUUSD ditutup @ ${t.exit}, P/L ${t.pnl} $currency ($reason)")
        onEvent("trade_closed")
        return t
    }

    // ---- GET bodies -------------------------------------------------------------------------------

    fun status(): JSONObject {
        val t = open
        val fl = floating()
        val day = tradesIn("today").sumOf { it.pnl } + fl
        val history = closed.takeLast(30).map { jobj("equity" to balanceAt(it.closeTs + 1)) } + jobj("equity" to equity())
        val now = nowS()
        return jobj(
            "connected" to brokerConnected, "mode" to if (activeAccount().getBoolean("is_live")) "LIVE" else "DEMO",
            "currency" to currency, "equity" to equity(), "balance" to balance(),
            "initial_deposit" to cash.first { it.type == "deposit" }.amount,
            "total_deposit" to cash.filter { it.type == "deposit" }.sumOf { it.amount },
            "total_withdraw" to cash.filter { it.type != "deposit" }.sumOf { it.amount },
            "daily_loss_limit" to risk.getDouble("max_daily_loss"), "daily_budget" to risk.getDouble("max_daily_loss"),
            "daily_pnl_total" to r2(day), "daily_profit" to r2(day), "floating_pnl" to fl,
            "market_closed" to false, "time_broker" to DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("UTC+2")).format(Instant.now()) + " UTC+2",
            "broker_day" to Instant.now().atZone(ZoneId.of("UTC+2")).dayOfWeek.value,
            "running" to running, "stopped" to !running, "equity_history" to history,
            "active_trade" to t?.let {
                jobj("positionId" to it.id, "symbol_name" to "XAUUSD", "side" to it.side, "tradeSide" to it.side, "entry" to it.entry,
                    "strategy_name" to label(it.strategy), "volume" to Math.round(it.lots * 10_000), "" to price,
                    "tradeData" to jobj("symbolName" to "XAUUSD", "entryPrice" to it.entry))
            },
            "be_config_xau" to jobj("active" to breakEven),
            "trailing_config_xau" to jobj("active" to trailing, "best_price" to t?.takeIf { trailing && (price - it.tp) * it.sign >= 0 }?.let { price }),
            "candle_remaining_sec" to (300 - now % 300), "cooldown_after_close_sec" to risk.getInt("cooldown_seconds"),
            "last_close_ts" to lastCloseTs, "" to price,
        )
    }

    fun tick(): JSONObject {
        val fl = floating()
        return jobj("type" to "tick", "equity" to equity(), "daily_pnl_total" to r2(tradesIn("today").sumOf { it.pnl } + fl),
            "pnl" to fl, "trade_pnl" to fl, "bid" to price, "ask" to ask, "time" to fmt(nowS(), "HH:mm:ss"))
    }

    fun candles(count: Int) = jobj("candles" to bars().takeLast(count).map {
        jobj("time" to it[0].toLong(), "open" to r2(it[1]), "high" to r2(it[2]), "low" to r2(it[3]), "" to r2(it[3]), "close" to r2(it[4]))
    })

    fun markers(limit: Int) = jobj("markers" to (closed + listOfNotNull(open)).takeLast(limit).map {
        jobj("time" to it.openTs / 300 * 300, "side" to it.side, "entry" to it.entry)
    })

    fun news() = jobj("" to true, "news" to list(seed.getJSONArray("news")).map {
        val at = Instant.ofEpochSecond(start + (it.getDouble("minutes_from_now") * 60).toLong()).atZone(ZONE).withNano(0)
        jobj("title" to it.getString("title"), "time" to at.toOffsetDateTime().toString(), "impact" to it.getString("impact"), "currency" to it.getString("currency"))
    })

    fun brokerStatus() = activeAccount().let { a ->
        jobj("status" to "ok", "connected" to brokerConnected, "broker" to broker.getString("broker"),
            "broker_login" to a.getString("broker_login"), "is_live" to a.getBoolean("is_live"),
            "account_id" to activeAccountId, "connected_at" to if (brokerConnected) fmt(connectedAt, "yyyy-MM-dd HH:mm") else "")
    }

    fun brokerAccounts() = jobj("status" to "ok", "active_account_id" to activeAccountId, "accounts" to accounts.map { a ->
        JSONObject(a.toString()).put("broker", broker.getString("broker"))
            .apply { if (a.getString("account_id") == activeAccountId) put("balance", balance()) }
    })

    fun strategyItem(s: Strat): JSONObject {
        val v = Signal(this, s)
        val ts = closed.filter { it.strategy == s.name }
        val wr = if (ts.isEmpty()) 0.0 else r2(ts.count { it.pnl > 0 } * 100.0 / ts.size)
        val status = jobj("indicators" to v.indicators, "stage" to v.stage, "side_hint" to v.side, "direction" to v.direction())
        return jobj("name" to s.name, "label" to s.label, "description" to s.description, "active" to s.active,
            "last_status" to status, "state" to jobj("in_position" to (open?.strategy == s.name)), "side_hint" to v.side,
            "direction" to v.direction(), "current_config" to s.config, "winrate" to wr, "net_profit" to r2(ts.sumOf { it.pnl }),
            "stars" to (wr / 20).toInt().coerceIn(1, 5)).apply { if (v.stage == "signal") put("signal", jobj("side" to v.side)) }
    }

    fun detail(s: Strat): JSONObject {
        val v = Signal(this, s)
        return jobj("name" to s.name, "description" to s.description, "stage" to v.stage, "indicators" to v.indicators,
            "met" to v.met, "total" to v.indicators.size, "direction" to v.direction(), "config" to s.config)
    }

    companion object {
        fun list(a: JSONArray): List<JSONObject> = list(a, JSONArray::getJSONObject)
        fun <T> list(a: JSONArray, item: JSONArray.(Int) -> T): List<T> = (0 until a.length()).map { a.item(it) }
    }
}

internal fun ema(xs: List<Double>, n: Int): List<Double> {
    val k = 2.0 / (n + 1)
    var e = xs.first()
    return xs.map { x -> (x * k + e * (1 - k)).also { e = it } }
}

/** What a strategy "sees" now, computed from the candles with its config (EMA trend, Donchian breakout, ATR, spread). */
class Signal(st: BotState, s: Strat) {
    val bars = st.bars()
    val closes = bars.map { it[4] }
    val fast = s.config.optInt("ema_fast", 12)
    val slow = s.config.optInt("ema_slow", 26)
    val lookback = s.config.optInt("lookback", 20)
    val emaFast = ema(closes, fast)
    val emaSlow = ema(closes, slow)
    val high = r2(bars.dropLast(1).takeLast(lookback).maxOf { it[2] })
    val low = r2(bars.dropLast(1).takeLast(lookback).minOf { it[3] })
    val atr = r2(bars.takeLast(14).sumOf { it[2] - it[3] } / 14)
    val side = if (emaFast.last() >= emaSlow.last()) "BUY" else "SELL"
    val close = closes.last()
    val indicators = listOf(
        ind("EMA $fast/$slow", "${r2(emaFast.last())} / ${r2(emaSlow.last())}", abs(emaFast.last() - emaSlow.last()) >= atr * 0.1, "Tren $side"),
        ind("Donchian $lookback", "$high / $low", if (side == "BUY") close > high else close < low, "Tembus ${if (side == "BUY") high else low}"),
        ind("ATR 14", "$atr", atr >= s.config.optDouble("min_atr", 0.5), "ATR minimal ${s.config.optDouble("min_atr", 0.5)}"),
        ind("Spread", "${st.spread}", st.spread <= s.config.optDouble("max_spread", 0.5), "Maks ${s.config.optDouble("max_spread", 0.5)}"),
    )
    val met = indicators.count { it.getBoolean("ok") }
    val stage = when (met) { indicators.size -> "signal"; 0 -> "scanning"; else -> "waiting" }

    fun direction() = jobj("allowed_sides" to listOf(side), "buy_trigger" to high, "sell_trigger" to low, "" to high,
        "ema" to r2(emaSlow.last()), "active_side" to if (stage == "signal") side else "")

    private fun ind(name: String, value: String, ok: Boolean, detail: String) =
        jobj("name" to name, "value" to value, "ok" to ok, "" to ok, "detail" to detail)
}
