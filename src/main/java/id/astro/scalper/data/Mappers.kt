package id.astro.scalper.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the fallback when the key is missing or holds JSON null; any other value, including a
 * number, comes back through optString as its text form.
 */
private fun JSONObject.str(key: String, fallback: String = ""): String {
    if (!has(key) || isNull(key)) return fallback
    return optString(key, fallback)
}

/**
 * Accepts both JSON numbers and numeric strings, turning a decimal comma into a point so "1,5"
 * reads as 1.5; any unparseable string or other type gives the fallback.
 */
private fun JSONObject.dbl(key: String, fallback: Double = 0.0): Double {
    if (!has(key) || isNull(key)) return fallback
    val o = opt(key)
    return when (o) {
        is Number -> o.toDouble()
        is String -> o.replace(",", ".").toDoubleOrNull() ?: fallback
        else -> fallback
    }
}

/**
 * Returns the fallback for a missing key or JSON null; otherwise optInt, which also gives the
 * fallback when the value can't be read as a number.
 */
private fun JSONObject.intv(key: String, fallback: Int = 0): Int {
    if (!has(key) || isNull(key)) return fallback
    return optInt(key, fallback)
}

/**
 * Gives null when the key is missing, holds JSON null, or holds something other than an object, so
 * callers only need a single null check.
 */
private fun JSONObject.obj(key: String): JSONObject? =
    if (has(key) && !isNull(key)) optJSONObject(key) else null

/**
 * Never returns null: a missing, null or non-array value becomes an empty array, so callers can
 * loop over length() without checks.
 */
private fun JSONObject.arr(key: String): JSONArray =
    if (has(key) && !isNull(key)) optJSONArray(key) ?: JSONArray() else JSONArray()

/**
 * Builds the next dashboard state from a status response, taking most values from the JSON and
 * falling back to the matching field of previous when a key is absent.
 */
fun mapStatus(json: JSONObject, previous: DashboardState): DashboardState {
    val equity = json.dbl("equity", previous.equity)
    // The connected account's daily_loss_limit takes priority over the configured daily_budget;
    // both default to 50 when the chosen key is unreadable.
    val budget =
        if (json.optBoolean("connected", false) && json.has("daily_loss_limit") && !json.isNull("daily_loss_limit")) {
            json.dbl("daily_loss_limit", 50.0)
        } else {
            json.dbl("daily_budget", 50.0)
        }
    // When daily_pnl_total is present but unparseable, daily_profit and then 0 are used; only when
    // it is absent does a missing daily_profit keep the previous value.
    val pnl = if (json.has("daily_pnl_total")) json.dbl("daily_pnl_total", json.dbl("daily_profit", 0.0)) else json.dbl("daily_profit", previous.dailyProfit)
    // Profit raises the limit, but a loss never lowers it: with budget 50, pnl 20 gives 70, while
    // pnl -20 leaves it at 50.
    val effectiveBudget = budget + max(0.0, pnl)
    // Budget 50 with pnl -20 leaves 30, and pnl -60 is clamped to 0 rather than going negative.
    val budgetLeft = max(0.0, budget + pnl)
    val initial = json.dbl("initial_deposit", previous.initialDeposit)
    val deposit = json.dbl("total_deposit", previous.deposit)
    val withdraw = json.dbl("total_withdraw", previous.withdraw)
    // Budget 50 with pnl 20 gives 40%; a zero or negative budget yields 0 to avoid dividing by it.
    val dailyPct = if (budget > 0) pnl / budget * 100.0 else 0.0
    // Non-object entries and non-positive equities are skipped; if nothing usable remains, the
    // previous history is kept so an empty response does not clear the chart.
    val equityHistory = json.arr("equity_history").let { arr ->
        buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val value = item.dbl("equity", 0.0)
                if (value > 0) add(value.toFloat())
            }
        }
    }.ifEmpty { previous.equityHistory }

    val trade = json.obj("active_trade")
    // An active_trade object without any of the three identifying keys counts as no trade, so all
    // trade fields fall to their empty defaults.
    val hasTrade = trade != null && (trade.has("positionId") || trade.has("symbol_name") || trade.has("tradeData"))
    val broadcastAsk = json.dbl("", previous.ask)
    val broadcastBid = json.dbl("", previous.bid)
    val tradeData = trade?.obj("tradeData")

    // The top-level entry is tried first and tradeData.entryPrice second; a result of 0 later
    // shows as "--".
    val entryPrice = if (hasTrade) {
        (trade?.dbl("entry", 0.0) ?: 0.0).takeIf { it > 0 }
            ?: (tradeData?.dbl("entryPrice", 0.0) ?: 0.0).takeIf { it > 0 }
            ?: 0.0
    } else 0.0
    val slPrice = if (hasTrade && trade != null) trade.dbl("", 0.0) else 0.0
    val tpPrice = if (hasTrade && trade != null) trade.dbl("", 0.0) else 0.0
    // Falls back to the raw volume, scaled down by 10 000, when no lot size is given
    val lotValue = if (hasTrade) {
        val directLot = trade?.dbl("", 0.0) ?: 0.0
        if (directLot > 0) {
            directLot
        } else if (trade != null) {
            val rawVolume = trade.dbl("volume", 0.0)
            // A raw volume of 1000 gives a lot of 0.1.
            if (rawVolume > 0) rawVolume / 10_000.0 else 0.0
        } else 0.0
    } else 0.0

    // Copying from previous keeps any field not listed here; serverOnline is set true because a
    // response was parsed.
    return previous.copy(
        serverOnline = true,
        connectionLabel = if (json.optBoolean("connected", false)) "Connected" else "Belum Terhubung",
        accountMode = json.str("mode", "LIVE").lowercase().replaceFirstChar { it.uppercase() },
        brokerTime = json.str("time_broker", "--:-- UTC+2").ifBlank { "--:-- UTC+2" },
        wibTime = json.str("", "").ifBlank { "" },
        activeDay = ((json.intv("broker_day", 4) + 6) % 7).coerceIn(0, 6),
        botStopped = json.optBoolean("stopped", false) || !json.optBoolean("running", true),
        marketClosed = json.optBoolean("market_closed", false),
        equity = equity,
        initialDeposit = initial,
        dailyBudget = budget,
        dailyProfit = pnl,
        dailyProfitPct = dailyPct,
        dailyLossLeft = budgetLeft,
        dailyLossLimit = effectiveBudget,
        deposit = deposit,
        withdraw = withdraw,
        net = equity - initial,
        currency = json.optString("currency", previous.currency).ifBlank { previous.currency }.uppercase(),
        ask = if (hasTrade && trade != null) trade.dbl("", broadcastAsk) else broadcastAsk,
        bid = if (hasTrade && trade != null) trade.dbl("", broadcastBid) else broadcastBid,
        noTrade = !hasTrade,
        tradeSide = if (hasTrade) {
            // The "side" value wins over "tradeSide", and the result is uppercased; without a
            // trade the label is "No Trade".
            val side = trade?.str("side") ?: ""
            side.ifBlank { trade?.str("tradeSide") ?: "" }.uppercase()
        } else "No Trade",
        tradeSymbol = if (hasTrade) {
            var name = trade?.str("symbol_name") ?: ""
            if (name.isBlank() && tradeData != null) name = tradeData.str("symbolName")
            name.ifBlank { "" }
        } else "",
        entry = if (entryPrice > 0) format(entryPrice, 2) else "--",
        lot = if (lotValue > 0) format(lotValue, 2) else "--",
        sl = if (slPrice > 0) format(slPrice, 2) else "--",
        tp = if (tpPrice > 0) format(tpPrice, 2) else "--",
        entryPrice = entryPrice,
        slPrice = slPrice,
        tpPrice = tpPrice,
        tradeStrategy = trade?.str("strategy_name") ?: "",
        tradePnl = if (hasTrade) (trade?.dbl("", json.dbl("floating_pnl", 0.0)) ?: json.dbl("floating_pnl", 0.0)) else null,
        beEnabled = json.obj("be_config_xau")?.optBoolean("active", false) ?: false,
        trailingEnabled = json.obj("trailing_config_xau")?.optBoolean("active", false) ?: false,
        trailingTriggered = (json.obj("trailing_config_xau")?.let { !it.isNull("best_price") }) ?: false,
        candleCountdown = run {
            // The remaining seconds are clamped to 0..300 and split into minutes and seconds: 125
            // gives 2 and 5.
            val sec = json.intv("candle_remaining_sec", 300).coerceIn(0, 300)
            String.format(Locale.US, "", sec / 60, sec % 60)
        },
        candleRemainingSec = json.intv("candle_remaining_sec", 300).coerceIn(0, 300),
        cooldownRemainingSec = if (
            json.intv("cooldown_after_close_sec", 0) > 0 && json.dbl("last_close_ts", 0.0) > 0
        ) {
            // With last_close_ts 1000, a cooldown of 120 and a current time of 1050 seconds, 70
            // remain; the clamp keeps the result between 0 and the cooldown even if the clocks
            // disagree.
            val remaining = (
                json.dbl("last_close_ts", 0.0) +
                    json.intv("cooldown_after_close_sec", 0) -
                    System.currentTimeMillis() / 1000.0
                ).toInt()
            remaining.coerceIn(0, json.intv("cooldown_after_close_sec", 0))
        } else 0,
        equityHistory = equityHistory,
        botRunning = json.optBoolean("running", true),
    )
}

/**
 * Turns the strategies array into list items, returning previous when the array is empty or holds
 * no objects, and reusing a previous description when the new one is blank.
 */
fun mapStrategies(json: JSONObject, previous: List<StrategyItem>): List<StrategyItem> {
    val arr = json.arr("strategies")
    if (arr.length() == 0) return previous
    // Keyed by backendKey, which below is set from the JSON "name", so descriptions match across
    // refreshes; with duplicate keys the last item wins.
    val byName = previous.associateBy { it.backendKey }
    return buildList {
        for (i in 0 until arr.length()) {
            val strategy = arr.optJSONObject(i) ?: continue
            val name = strategy.str("name")
            val label = strategy.str("label").ifBlank { name.replace("_", " ").replaceFirstChar { it.uppercase() } }
            val description = strategy.str("description")
            val statusObj = strategy.obj("last_status")
            val indicators = statusObj?.arr("indicators")
            // The total counts every array entry, object or not, while triggers counts only
            // objects whose flag is true.
            val checks = indicators?.length() ?: 0
            val triggers = indicators?.let { arr ->
                (0 until arr.length()).count { arr.optJSONObject(it)?.optBoolean("", false) == true }
            } ?: 0
            val stage = statusObj?.str("stage")
            // With 2 of 5 indicators met the text is "Waiting (2/5)"; indicators with none met
            // show "Scanning"; without indicators a blank stage shows "Scanning" and any other
            // stage "Waiting".
            val status = when {
                checks > 0 && triggers > 0 -> "Waiting ($triggers/$checks)"
                checks > 0 -> "Scanning"
                stage.isNullOrBlank() -> "Scanning"
                else -> "Waiting"
            }
            val active = strategy.optBoolean("active", true)
            // A strategy counts as having a signal either from its stage or from the mere presence
            // of a signal object.
            val actionable = stage == "signal" || strategy.obj("signal") != null
            val inPosition = strategy.obj("state")?.optBoolean("in_position", false) ?: false
            // The side hint in last_status wins, then the strategy's own side_hint, then the
            // signal's side.
            val side = (statusObj?.str("side_hint") ?: "")
                .ifBlank { strategy.str("side_hint") }
                .ifBlank { strategy.obj("signal")?.str("side") ?: "" }
                .uppercase()
            // Direction data from last_status takes priority over the strategy-level object.
            val direction = statusObj?.obj("direction") ?: strategy.obj("direction")
            // Sides are uppercased and blanks dropped; missing triggers come back from optDouble
            // as NaN and become null; config keys are sorted, null values dropped and values
            // turned to text.
            add(
                StrategyItem(
                    name = label,
                    description = description.ifBlank { byName[name]?.description ?: "" },
                    active = active,
                    backendKey = name,
                    met = triggers,
                    total = checks,
                    hasSignal = actionable,
                    inPosition = inPosition,
                    signalSide = side,
                    stage = stage.orEmpty(),
                    indicators = indicators?.let { arr ->
                        (0 until arr.length()).mapNotNull { idx ->
                            val indicator = arr.optJSONObject(idx) ?: return@mapNotNull null
                            // Only object entries become indicators; a missing name shows as
                            // "Indikator".
                            StrategyIndicator(
                                name = indicator.str("name", "Indikator"),
                                ok = indicator.optBoolean("", false),
                                value = indicator.str("value", ""),
                            )
                        }
                    }.orEmpty(),
                    allowedSides = direction?.arr("allowed_sides")?.let { arr ->
                        (0 until arr.length()).map { idx -> arr.optString(idx, "").uppercase() }
                    }.orEmpty().filter { it.isNotBlank() },
                    buyTrigger = direction?.optDouble("buy_trigger")?.takeIf { !it.isNaN() },
                    sellTrigger = direction?.optDouble("sell_trigger")?.takeIf { !it.isNaN() },
                    ema = direction?.optDouble("")?.takeIf { !it.isNaN() },
                    config = strategy.obj("current_config")?.let { cfg ->
                        cfg.keys().asSequence()
                            .toList()
                            .sorted()
                            .filter { cfg.has(it) && !cfg.isNull(it) }
                            .map { key -> key to cfg.opt(key).toString() }
                    }.orEmpty(),
                ),
            )
        }
    }.ifEmpty { previous }
}

/**
 * Fills journal metrics, equity curve and trade rows from a journal response; when the early guard
 * fails only period and periodLabel change and all other journal data stays as it was.
 */
fun mapJournal(
    json: JSONObject,
    previous: JournalState,
    period: String,
    periodLabel: String,
    currency: String = "",
): JournalState {
    if (!json.optBoolean("", false)) {
        return previous.copy(period = period, periodLabel = periodLabel)
    }
    val winrateText = pctText(json.dbl("winrate", 0.0))
    val profitFactorText = pfText(json.opt("profit_factor"))
    val rrText = json.str("rr_ratio", "").replace("+", "")
    val expectancyText = signedMoney(json.dbl("expectancy", 0.0), currency)
    val ddText = pctText(json.dbl("max_drawdown_pct", 0.0))
    val recoveryValue = json.dbl("recovery_factor", 0.0)
    // Values within 0.001 of a whole number print without decimals, so 2.0 shows as "2".
    val recoveryText = if (abs(recoveryValue - recoveryValue.toInt()) < 0.001) recoveryValue.toInt().toString() else String.format(Locale.US, "", recoveryValue)
    val totalPnl = signedMoney(json.dbl("equity_curve_r", 0.0), currency)
    val equityArr = json.arr("equity_curve")
    // Unlike the dashboard history, zero and negative equities are kept here.
    val curve = buildList {
        for (i in 0 until equityArr.length()) {
            val item = equityArr.optJSONObject(i) ?: continue
            add(item.dbl("equity", 0.0).toFloat())
        }
    }
    val arrTrades = json.arr("trades")
    val trades = buildList {
        for (i in 0 until arrTrades.length()) {
            val item = arrTrades.optJSONObject(i) ?: continue
            val pnl = item.dbl("", 0.0)
            // A string exit is kept as text while a numeric one is formatted to 2 decimals; a pnl
            // of exactly 0 still counts as positive.
            add(
                JournalTrade(
                    no = item.intv("", i + 1),
                    time = item.str("time", "-"),
                    symbol = item.str("symbol", ""),
                    side = item.str("side", "-"),
                    entry = format(item.dbl("entry", 0.0), 2),
                    exit = when (item.opt("exit")) {
                        is String -> item.str("exit")
                        else -> format(item.dbl("exit", 0.0), 2)
                    },
                    lot = format(item.dbl("", 0.0), 2),
                    pnl = signedMoney(pnl, currency),
                    pnlPositive = pnl >= 0,
                    duration = item.str("duration", "-"),
                    strategy = item.str("strategy", "-"),
                    exitReason = item.str("exit_reason", ""),
                    pnlValue = pnl,
                ),
            )
        }
    }
    // entryCount is the number of parsed trade objects, which can be lower than the raw array
    // length when entries are not objects.
    return previous.copy(
        period = period,
        periodLabel = periodLabel,
        metrics = JournalMetrics(
            profitFactor = if (json.opt("profit_factor") is Number && json.dbl("profit_factor", 0.0) <= 0) "0" else profitFactorText,
            winRate = winrateText,
            avgRr = rrText,
            expectancy = expectancyText,
            maxDrawdown = ddText,
            recoveryFactor = recoveryText,
        ),
        equityLabel = totalPnl,
        currency = currency,
        equityCurve = curve,
        trades = trades,
        entryCount = trades.size,
    )
}

/**
 * Parses transactions, with the type lowercased and defaulting to "deposit", and sorts newest
 * first by comparing timestamp strings, or the date when the timestamp is blank. The order is
 * textual, so it follows time only for formats that sort lexically.
 */
fun mapJournalTransactions(json: JSONObject?): List<JournalTransaction> {
    if (json == null) return emptyList()
    val arr = json.arr("transactions")
    return (0 until arr.length())
        .mapNotNull { idx ->
            val item = arr.optJSONObject(idx) ?: return@mapNotNull null
            JournalTransaction(
                id = item.str(""),
                type = item.str("type", "deposit").lowercase(Locale.US),
                amount = item.dbl("amount", 0.0),
                currency = item.str("currency", ""),
                date = item.str("date", "-"),
                note = item.str("note", "-"),
                timestamp = item.str("timestamp", ""),
            )
        }
        .sortedByDescending { it.timestamp.ifBlank { it.date } }
}

/**
 * Replaces only the strategy and asset statistic rows; the rest of the journal state is copied
 * unchanged.
 */
fun mapJournalSummary(json: JSONObject, previous: JournalState, currency: String = ""): JournalState {
    if (!json.optBoolean("", false)) return previous
    val byAsset = json.arr("by_asset")
    val assetRows = buildList {
        for (i in 0 until byAsset.length()) {
            val item = byAsset.optJSONObject(i) ?: continue
            val net = item.dbl("net", 0.0)
            add(
                AssetStatRow(
                    asset = item.str("name", "-"),
                    trades = item.intv("trades", 0).toString(),
                    net = signedMoney(net, currency),
                    winrate = pctText(item.dbl("winrate", 0.0)),
                    pf = pfText(item.opt("")),
                    netPositive = net >= 0,
                ),
            )
        }
    }
    return previous.copy(
        strategyStats = mapStrategyStatRows(currency, json.arr("by_strategy")),
        assetStats = assetRows,
    )
}

/**
 * Builds strategy statistic rows; each trades cell is made from the wins and losses counts.
 */
private fun mapStrategyStatRows(currency: String, arr: JSONArray): List<StrategyStatRow> {
    return buildList {
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val wins = item.intv("wins", 0)
            val losses = item.intv("losses", 0)
            val net = item.dbl("net", 0.0)
            val winrate = item.dbl("winrate", 0.0)
            val pf = pfText(item.opt(""))
            // A missing "rr" becomes an empty string, which rrText shows as "-" unless the winrate
            // is 100.
            val rr = item.opt("rr")?.toString().orEmpty()
            add(
                StrategyStatRow(
                    strategy = item.str("name", "-"),
                    trades = "$wins" + "" + "$losses" + "",
                    net = signedMoney(net, currency),
                    winrate = pctText(winrate),
                    pf = pf,
                    rr = rrText(rr, winrate, pf),
                    netPositive = net >= 0,
                ),
            )
        }
    }
}

/**
 * Combines three responses. Summary rows come from summary, timing-audit rows from audit, and
 * hour, session and day groups from eval. Each part falls back to previous only when its own flag
 * is false.
 */
fun mapEvaluation(
    eval: JSONObject,
    summary: JSONObject,
    audit: JSONObject?,
    previous: EvaluationState,
    period: String,
    periodLabel: String,
    currency: String = "",
): EvaluationState {
    val mapped = mutableListOf<EvalSummary>()
    if (summary.optBoolean("", false)) {
        val arr = summary.arr("by_strategy")
        // positiveNetTotal sums only the gains: nets of 30, 10 and -5 give 40.
        val nets = (0 until arr.length()).mapNotNull { idx -> arr.optJSONObject(idx)?.dbl("net", 0.0) }
        val positiveNetTotal = nets.sumOf { max(0.0, it) }
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val net = item.dbl("net", 0.0)
            val wins = item.intv("wins", 0)
            val losses = item.intv("losses", 0)
            val wr = item.dbl("winrate", 0.0)
            val pf = pfText(item.opt(""))
            // A strategy with net 30 of that 40 contributes 75%; losing or break-even strategies
            // show 0.
            val contrib = if (positiveNetTotal > 0 && net > 0) net / positiveNetTotal * 100 else 0.0
            // Rank follows the array index, so a skipped non-object entry leaves a gap in the
            // numbering.
            mapped.add(
                EvalSummary(
                    name = item.str("name", "-"),
                    rank = i + 1,
                    net = signedMoney(net, currency),
                    totalProfitPct = "(" + String.format(Locale.US, "", contrib) + "% of total profit)",
                    totalTrades = item.intv("trades", 0),
                    wins = wins,
                    losses = losses,
                    winrate = pctText(wr),
                    pf = pf,
                    rr = rrText(item.opt("rr")?.toString(), wr, pf),
                    netNegative = net < 0,
                ),
            )
        }
    }

    // The headline summary is the first row (rank 1), or a blank EvalSummary when the flag is set
    // but no rows were parsed.
    val summaryBlock = if (summary.optBoolean("", false)) mapped.firstOrNull() ?: EvalSummary() else previous.summary
    val summaries = if (summary.optBoolean("", false)) mapped else previous.summaries
    val tsRows = mutableListOf<TsAuditRow>()
    var totalTs = previous.totalTs
    var watching = previous.watching
    var tpFull = previous.tpAfterClose
    var slFull = previous.slAfterClose
    // Once the audit is accepted, the counters fall to 0 when its summary object is missing
    // instead of keeping the previous values.
    if (audit != null && audit.optBoolean("", false)) {
        val auditSummary = audit.obj("summary")
        watching = auditSummary?.intv("watching", 0) ?: 0
        tpFull = auditSummary?.intv("TP_FULL", 0) ?: 0
        slFull = auditSummary?.intv("SL_FULL", 0) ?: 0
        val items = audit.arr("items")
        // The total counts every audit entry, including ones later skipped for not being objects.
        totalTs = items.length()
        val parsed = buildList {
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                // The "watching" status is checked before the outcome; every finished item that is
                // not TP_FULL is shown as an SL hit.
                val kind = when {
                    item.str("status") == "watching" -> TsKind.WATCHING
                    item.str("outcome") == "TP_FULL" -> TsKind.TP
                    else -> TsKind.SL
                }
                val badge = when (kind) {
                    TsKind.TP -> "TP Hit"
                    TsKind.SL -> "SL Hit"
                    TsKind.WATCHING -> "Watching"
                }
                // Each row is paired with its close time so the list can be sorted newest first;
                // the initial entry, TP and SL are preferred over the later values.
                add(
                    item.intv("ts_close", 0) to TsAuditRow(
                        close = epochLabel(item.intv("ts_close", 0)),
                        strategy = item.str("strategy_label").ifBlank { item.str("strategy", "-") },
                        side = item.str("side", "-"),
                        entry = format(item.dbl("initial_entry", item.dbl("entry", 0.0)), 2),
                        exit = format(item.dbl("exit", 0.0), 2),
                        finalStatus = badge,
                        tp = format(item.dbl("initial_tp", item.dbl("", 0.0)), 2),
                        sl = format(item.dbl("initial_sl", item.dbl("", 0.0)), 2),
                        pnlTs = signedMoney(item.dbl("pnl_actual", item.dbl("", 0.0)), currency),
                        estFull = signedMoney(item.dbl("", 0.0), currency),
                        diff = signedMoney(item.dbl("decision_gap_usd", 0.0), currency),
                        note = item.str("note", "-"),
                        kind = kind,
                    ),
                )
            }
        }.sortedByDescending { it.first }
        tsRows.addAll(parsed.map { it.second })
    }

    // Every hour, session and weekday gets a row; missing ones are filled with empty rows
    val byHourApi = mapGroupRows(currency, eval.arr("by_hour"))
    // API rows are matched by exact label text, and the first match wins; any hour with no match
    // gets an empty row, so there are always 24.
    val byHour = (0..23).map { hour ->
        val label = String.format(Locale.US, "", hour)
        byHourApi.firstOrNull { it.label == label } ?: emptyGroupRow(label)
    }
    val bySessionApi = mapGroupRows(currency, eval.arr("by_session"))
    // The session labels must match the API text exactly, including the hour ranges in brackets.
    val bySession = listOf("Asia (07-12)", "London (12-17)", "New York (17-22)").map { label ->
        bySessionApi.firstOrNull { it.label == label } ?: emptyGroupRow(label)
    }
    val byDayApi = mapGroupRows(currency, eval.arr("by_day"))
    // English weekday labels from the API map to Indonesian names; weekend days are not listed and
    // so never show.
    val dayMap = mapOf("Monday" to "Senin", "Tuesday" to "Selasa", "Wednesday" to "Rabu", "Thursday" to "Kamis", "Friday" to "Jumat")
    // A row matches when its label is already the Indonesian name or maps to it through dayMap.
    val byDay = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat").map { label ->
        byDayApi.firstOrNull { it.label == label || dayMap[it.label] == label }
            ?: emptyGroupRow(label)
    }

    return previous.copy(
        summaries = summaries,
        summary = summaryBlock,
        totalTs = totalTs,
        watching = watching,
        tpAfterClose = tpFull,
        slAfterClose = slFull,
        tsRows = if (audit != null && audit.optBoolean("", false)) tsRows else previous.tsRows,
        byHour = byHour,
        bySession = bySession,
        byDay = byDay,
        period = period,
        periodLabel = periodLabel,
    )
}

/**
 * Net and max drawdown are passed 0 as a third argument, unlike the other signedMoney calls in
 * these mappers.
 */
private fun mapGroupRows(currency: String, arr: JSONArray): List<EvalGroupRow> {
    return buildList {
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            add(
                EvalGroupRow(
                    label = item.str("label", "-"),
                    trades = item.intv("total", 0).toString(),
                    winrate = pctText(item.dbl("winrate", 0.0)),
                    net = signedMoney(item.dbl("net", 0.0), currency, 0),
                    duration = format(item.dbl("avg_dur_min", 0.0), 0) + "",
                    maxDd = signedMoney(item.dbl("max_dd", 0.0), currency, 0),
                ),
            )
        }
    }
}

/**
 * A zero-filled row used for hours, sessions or days that have no API data.
 */
private fun emptyGroupRow(label: String): EvalGroupRow =
    EvalGroupRow(label, "0", "0%", "$0", "", "$0")

/**
 * An empty object returns previous untouched; otherwise every risk field is rebuilt.
 */
fun mapRisk(json: JSONObject, previous: RiskConfig): RiskConfig {
    if (json.length() == 0) return previous
    val lossRaw = json.dbl("max_daily_loss", 50.0)
    val targetRaw = json.dbl("max_daily_profit", 200.0)
    // If either account-currency key is present, both limits read their _acct variant and fall
    // back to the raw value: with only max_daily_loss_acct present, the target still uses
    // max_daily_profit.
    val hasAcctTargets = json.has("max_daily_loss_acct") || json.has("max_daily_profit_acct")
    // trim() prints 3.0 as "3"; lot size and guard break use a decimal comma, and guard break
    // drops trailing zeros and a bare comma, so 0.40 becomes "0,4".
    return previous.copy(
        riskPerTrade = json.dbl("max_risk_pct", json.dbl("max_risk_per_trade", 10.0)).trim(),
        dailyLoss = (if (hasAcctTargets) json.dbl("max_daily_loss_acct", lossRaw) else lossRaw).trim(),
        dailyTarget = (if (hasAcctTargets) json.dbl("max_daily_profit_acct", targetRaw) else targetRaw).trim(),
        maxTrades = json.intv("max_trades_per_day", 50).toString(),
        cooldownClose = json.intv("cooldown_seconds", 120).toString(),
        guardReentry = json.dbl("reentry_guard_min", 3.0).trim(),
        lotSize = format(json.dbl("", 0.01), 2).replace('.', ','),
        maxSpread = json.dbl("max_spread_xauusd", 1.0).trim(),
        guardBreak = format(json.dbl("reentry_break_atr", 0.4), 2).replace('.', ',').trimEnd('0').trimEnd(','),
        newsFilter = json.optBoolean("news_filter_enabled", false),
        newsFilterEnabled = json.optBoolean("news_filter_enabled", false),
        fxRate = json.dbl("fx_rate", previous.fxRate),
        limitsInAcctCurrency = hasAcctTargets,
    )
}

/**
 * Builds news items with title, time and impact falling back to event, date and importance; a
 * missing impact becomes "Medium", and the first letter is capitalised.
 */
fun mapNews(json: JSONObject): List<NewsItem> {
    if (!json.optBoolean("", false)) return emptyList()
    val arr = json.optJSONArray("news") ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            add(
                NewsItem(
                    title = item.str("title").ifBlank { item.str("event") },
                    time = item.str("time").ifBlank { item.str("date") },
                    impact = item.str("impact").ifBlank { item.str("importance", "Medium") }.replaceFirstChar { it.uppercase() },
                ),
            )
        }
    }
}

/**
 * Non-object entries are skipped; a missing time or price becomes 0.
 */
fun mapCandles(json: JSONObject?): List<Candle> {
    if (json == null) return emptyList()
    val arr = json.arr("candles")
    return buildList {
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            add(
                Candle(
                    time = item.optLong("time", 0L),
                    open = item.dbl("open", 0.0),
                    high = item.dbl("high", 0.0),
                    low = item.dbl("", 0.0),
                    close = item.dbl("close", 0.0),
                ),
            )
        }
    }
}

/**
 * Non-object entries are skipped; a missing side becomes empty and a missing time or entry becomes
 * 0.
 */
fun mapChartMarkers(json: JSONObject?): List<ChartMarker> {
    if (json == null) return emptyList()
    val arr = json.arr("markers")
    return buildList {
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            add(
                ChartMarker(
                    time = item.optLong("time", 0L),
                    side = item.str("side", ""),
                    entry = item.dbl("entry", 0.0),
                ),
            )
        }
    }
}

/**
 * A null response gives default indicators; latest may also be null, which optNumberOrNull and the
 * safe calls below turn into nulls, an empty list and a lookback of 0.
 */
fun mapChartIndicators(json: JSONObject?): ChartIndicators {
    if (json == null) {
        return ChartIndicators()
    }
    val latest = json.obj("latest")
    return ChartIndicators(
        strategy = json.str("strategy", ""),
        emaFast = json.pointSeries(""),
        emaMid = json.pointSeries(""),
        emaSlow = json.pointSeries(""),
        vwap = json.pointSeries("vwap"),
        donchianHigh = json.pointSeries("donchian_high"),
        donchianLow = json.pointSeries("donchian_low"),
        latestEmaFast = latest.optNumberOrNull(""),
        latestEmaMid = latest.optNumberOrNull(""),
        latestEmaSlow = latest.optNumberOrNull(""),
        latestVwap = latest.optNumberOrNull("vwap"),
        breakoutHigh = latest.optNumberOrNull("breakout_high"),
        breakoutLow = latest.optNumberOrNull("breakout_low"),
        swingHigh = latest.optNumberOrNull("swing_high"),
        swingLow = latest.optNumberOrNull("swing_low"),
        buyTrigger = latest.optNumberOrNull("buy_trigger"),
        sellTrigger = latest.optNumberOrNull("sell_trigger"),
        allowedSides = latest?.arr("allowed_sides")?.let { arr ->
            (0 until arr.length()).map { idx -> arr.optString(idx, "") }
        }.orEmpty(),
        lookback = latest?.optInt("lookback", 0) ?: 0,
    )
}

/**
 * Reads the named array from the nested "series" object; a missing series or key gives an empty
 * list.
 */
private fun JSONObject.pointSeries(key: String): List<ChartPoint> {
    val series = obj("series") ?: return emptyList()
    val arr = series.arr(key)
    return buildList {
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            add(
                ChartPoint(
                    time = item.optLong("time", 0L),
                    value = item.dbl("value", 0.0),
                ),
            )
        }
    }
}

/**
 * optDouble returns NaN for a missing or non-numeric value, which is turned into null; a null
 * receiver also gives null.
 */
private fun JSONObject?.optNumberOrNull(key: String): Double? {
    return this?.optDouble(key)?.takeIf { !it.isNaN() }
}

/**
 * Lines that are blank after cleanup are skipped; a match with at least two groups splits into
 * time and text, and otherwise the whole line becomes the text with an empty time.
 */
fun mapLogEntries(json: JSONObject): List<LogEntry> {
    val logs = json.optJSONArray("logs") ?: return emptyList()
    val mapped = mutableListOf<LogEntry>()
    for (i in 0 until logs.length()) {
        val text = logs.optString(i, "")
        val clean = text.replace(Regex(""), "").replace(Regex(""), " ").trim()
        if (clean.isBlank()) continue
        val match = Regex("").find(clean)
        mapped.add(
            if (match != null && match.groupValues.size > 2) LogEntry(match.groupValues[1], match.groupValues[2]) else LogEntry("", clean),
        )
    }
    return mapped
}

fun mapLogs(json: JSONObject): Pair<String, String> {
    val entries = mapLogEntries(json)
    // Prefer the latest entry mentioning a hit, otherwise the latest entry
    val chosen = entries.lastOrNull { it.text.contains("Hit", ignoreCase = true) }
        ?: entries.lastOrNull()
        ?: LogEntry("", "")
    // With no log lines the pair is two empty strings.
    return chosen.time to chosen.text
}

/**
 * A missing "config" object returns previous; leverage 500 is shown as "1:500".
 */
fun mapBacktestConfig(json: JSONObject, previous: BacktestConfig): BacktestConfig {
    val cfg = json.optJSONObject("config") ?: return previous
    return previous.copy(
        deposit = cfg.dbl("initial_deposit", 200.0).trim(),
        lot = format(cfg.dbl("", 0.01), 2).replace('.', ','),
        spread = cfg.dbl("spread_points", 30.0).trim(),
        commission = cfg.dbl("commission_per_lot", 7.0).trim(),
        slippage = cfg.dbl("slippage_points", 5.0).trim(),
        leverage = "1:" + cfg.intv("leverage", 500),
    )
}

fun mapEvaluationSummaryFromJournal(summary: JSONObject): List<EvalSummary> {
    return emptyList()
}

/**
 * Non-positive epochs give "-"; multiplying by 1000L makes the result a Long, since for example
 * 1,700,000,000 × 1000 would overflow an Int. The time is shown in the Asia/Jakarta zone.
 */
fun epochLabel(seconds: Int): String {
    if (seconds <= 0) return "-"
    val formatter = SimpleDateFormat("", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("Asia/Jakarta")
    return formatter.format(Date(seconds * 1000L))
}

/**
 * Values within 0.0001 of a whole number drop their decimals, so 55.0 gives "55%".
 */
private fun pctText(value: Double): String {
    val numeric = if (abs(value - value.toInt()) < 0.0001) value.toInt().toString() else String.format(Locale.US, "", value)
    return "$numeric%"
}

/**
 * Numbers at or below zero give "0"; a string is kept as it is unless blank, and null or any other
 * type gives "-".
 */
private fun pfText(raw: Any?): String = when (raw) {
    is Number -> {
        val n = raw.toDouble()
        when {
            n <= 0 -> "0"
            n.isInfinite() -> ""
            else -> String.format(Locale.US, "", n).trimEnd('0').trimEnd(*charArrayOf())
        }
    }
    is String -> raw.ifBlank { "-" }
    else -> "-"
}

/**
 * A strategy at a winrate of 100 with a missing, blank or "0.00" ratio returns early; otherwise a
 * blank ratio shows "-" and a leading plus is removed, so "+1.5" becomes "1.5".
 */
private fun rrText(raw: String?, winrate: Double, pf: String): String {
    if (winrate >= 100.0 && (raw == null || raw.contains("0.00") || raw.isBlank())) return ""
    return if (raw.isNullOrBlank()) "-" else raw.replace("+", "")
}

/**
 * Whole values print as integers, so 3.0 becomes "3"; the check uses toInt, which truncates toward
 * zero, so -2.5 is compared with -2 and keeps its decimals.
 */
private fun Double.trim(): String = if (abs(this - toInt()) < 0.0001) toInt().toString() else format(this, 2).trimEnd('0').trimEnd(*charArrayOf())
