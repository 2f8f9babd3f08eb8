/*
 * Feeds small hand-written JSON replies to the data layer's mapper functions and compares the
 * UI-side values they produce. Most mappers also take the previous state. Several tests check that
 * an empty reply returns that same instance (assertSame), so a screen keeps what it had rather
 * than blanking. The expected numbers show how fields are derived, for example a daily loss limit
 * that moves with the day's profit, and amounts formatted with sign and currency.
 */
package id.astro.scalper.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mappers on small replies; org.json is Android's, so Robolectric runs them. */
@RunWith(RobolectricTestRunner::class)
class MappersTest {
    /**
     * Short parser so the replies below can be written inline.
     */
    private fun j(s: String) = JSONObject(s)

    @Test
    fun statusWithoutTradeGivesTodaysPnlAndAccount() {
        val d = mapStatus(j("""{"connected":true,"mode":"DEMO","equity":1100,"initial_deposit":1000,"daily_loss_limit":40,
            "daily_pnl_total":-12.5,"currency":"usd","running":false,"active_trade":null}"""), DashboardState())
        // The expected values fit these derivations: -12.5 against a 40 budget is -31.25%, and
        // equity 1100 minus a 1000 deposit gives a net of 100.
        assertEquals(listOf(-12.5, -31.25, 40.0, 100.0), listOf(d.dailyProfit, d.dailyProfitPct, d.dailyBudget, d.net))
        assertEquals(27.5 to 40.0, d.dailyLossLeft to d.dailyLossLimit) // a loss shrinks what is left, not the limit
        assertEquals(listOf("Connected", "Demo", "USD", "No Trade"), listOf(d.connectionLabel, d.accountMode, d.currency, d.tradeSide))
        assertTrue(d.serverOnline && d.botStopped && !d.botRunning && d.noTrade && d.tradePnl == null)
    }

    @Test
    fun statusWithOpenTradeFillsTradeFields() {
        // No daily_loss_limit is sent here, so the limit is expected to come from the 50 budget
        // plus the 7 profit.
        val d = mapStatus(j("""{"connected":false,"daily_budget":50,"daily_profit":7,"floating_pnl":3.5,
            "active_trade":{"positionId":1,"tradeSide":"buy","volume":100,"strategy_name":"Aries",
            "tradeData":{"entryPrice":2350.5,"symbolName":"XAUUSD"}}}"""), DashboardState())
        // When a trade is open, floating_pnl is expected to become tradePnl, which stays null with
        // no trade.
        assertEquals(listOf(7.0, 2350.5, 3.5), listOf(d.dailyProfit, d.entryPrice, d.tradePnl))
        assertEquals(57.0 to 57.0, d.dailyLossLeft to d.dailyLossLimit) // a profit extends both
        // The expected lot for volume 100 is "0.01". The entry is shown with two decimals, and a
        // missing stop loss is shown as "--".
        assertEquals(
            listOf("Belum Terhubung", "BUY", "XAUUSD", "2350.50", "0.01", "--", "Aries"),
            listOf(d.connectionLabel, d.tradeSide, d.tradeSymbol, d.entry, d.lot, d.sl, d.tradeStrategy),
        )
        assertFalse(d.noTrade)
    }

    @Test
    fun strategiesMapToUiFieldsAndEmptyListKeepsPrevious() {
        // The previous item shares the backendKey, and its description survives because the reply
        // carries none.
        val previous = listOf(StrategyItem(backendKey = "aries_breakout", description = "old text"))
        val s = mapStrategies(j("""{"strategies":[{"name":"aries_breakout","active":false,
            "last_status":{"indicators":[{"name":"EMA","value":"1"},{"name":"ATR"}],"stage":"signal","side_hint":"sell",
            "direction":{"allowed_sides":["buy",""],"buy_trigger":2400.5}},
            "state":{"in_position":true},"current_config":{"b":2,"a":true}}]}"""), previous).single()
        // "aries_breakout" is expected to become "Aries breakout": underscores turn into spaces
        // and the first letter is capitalised. side_hint "sell" becomes "SELL".
        assertEquals(listOf("Aries breakout", "old text", "SELL"), listOf(s.name, s.description, s.signalSide))
        assertEquals(0 to 2, s.met to s.total)
        assertTrue(s.hasSignal && s.inPosition && !s.active)
        assertEquals(listOf("EMA", "ATR"), s.indicators.map { it.name })
        // The blank entry in allowed_sides is dropped, and "buy" is upper-cased.
        assertEquals(listOf("BUY"), s.allowedSides)
        assertEquals(2400.5 to null, s.buyTrigger to s.sellTrigger)
        // The config pairs come out sorted by key, so b:2, a:true becomes a then b, with every
        // value as a string.
        assertEquals(listOf("a" to "true", "b" to "2"), s.config)
        // An empty strategies array gives back the very list passed in.
        assertSame(previous, mapStrategies(j("""{"strategies":[]}"""), previous))
    }

    @Test
    fun journalMapsOnlyPastItsGate() {
        val body = """"winrate":50,"rr_ratio":"+1.5R","expectancy":4,"max_drawdown_pct":3,"recovery_factor":2,
            "equity_curve_r":12.5,"equity_curve":[{"equity":100},{"equity":110}],"trades":[{"time":"10:00",
            "symbol":"XAUUSD","side":"BUY","entry":2350,"exit":"manual","duration":"5m","strategy":"Aries","exit_reason":"TP"}]"""
        // Without the gate entry, the mapper keeps only the period and its label and ignores every
        // metric in the body.
        val closed = mapJournal(j("{$body}"), JournalState(), "week", "Minggu Ini", "USD")
        assertEquals(JournalState(period = "week", periodLabel = "Minggu Ini"), closed)
        val open = mapJournal(j("""{"":true,$body}"""), JournalState(), "week", "Minggu Ini", "USD")
        // profitFactor is blanked before comparing. The rr_ratio "+1.5R" is shown without its plus
        // sign, and expectancy 4 is shown as "+$4.00".
        assertEquals(JournalMetrics("-", "50%", "1.5R", "+$4.00", "3%", "2"), open.metrics.copy(profitFactor = "-"))
        assertEquals("+$12.50", open.equityLabel)
        assertEquals(listOf(100f, 110f), open.equityCurve)
        assertEquals(1, open.entryCount)
        assertEquals(
            JournalTrade(1, "10:00", "XAUUSD", "BUY", "2350.00", "manual", "0.00", "+$0.00", true, "5m", "Aries", "TP", 0.0),
            open.trades.single(),
        )
    }

    @Test
    fun evaluationGroupsAndStrategyRanking() {
        // Aries has 3 wins and 1 loss, and Leo has 0 wins and 2 losses. Both are used for the
        // strategy summaries and again by mapJournalSummary further down.
        val summary = j("""{"":true,"by_strategy":[{"name":"Aries","trades":4,"wins":3,"losses":1,"net":30},
            {"name":"Leo","trades":2,"wins":0,"losses":2,"net":-10}]}""")
        val e = mapEvaluation(
            j("""{"by_session":[{"label":"London (12-17)","total":4,"winrate":75,"net":20.4,"avg_dur_min":12,"max_dd":-5}],
                "by_day":[{"label":"Monday","total":2,"winrate":50,"net":-3,"avg_dur_min":7,"max_dd":-3}]}"""),
            summary, null, EvaluationState(), "today", "Hari Ini", "USD",
        )
        // The three sessions always appear in a fixed order. Only London is in the reply, so it
        // lands at index 1.
        assertEquals(listOf("Asia (07-12)", "London (12-17)", "New York (17-22)"), e.bySession.map { it.label })
        assertEquals(EvalGroupRow("London (12-17)", "4", "75%", "+$20", "12", "-$5"), e.bySession[1])
        // A session missing from the reply gets a zero row, with an empty average duration. Group
        // nets are whole dollars: 20.4 becomes "+$20".
        assertEquals(EvalGroupRow("Asia (07-12)", "0", "0%", "$0", "", "$0"), e.bySession[0])
        assertEquals("-$3", e.byDay[0].net)
        // The reply sends one weekday, yet five day rows and twenty-four hour rows are expected.
        assertEquals(5, e.byDay.size)
        assertEquals(24, e.byHour.size)
        assertEquals(listOf("Aries", "Leo"), e.summaries.map { it.name })
        assertEquals(Triple("+$30.00", 4, false), Triple(e.summary.net, e.summary.totalTrades, e.summary.netNegative))

        val stats = mapJournalSummary(summary, JournalState(), "USD").strategyStats
        // These strings fit wins followed by losses: 3 and 1 give "31", and 0 and 2 give "02".
        assertEquals(listOf("31", "02"), stats.map { it.trades })
        assertEquals(listOf(true, false), stats.map { it.netPositive })
    }

    @Test
    fun riskTakesAccountCurrencyLimitsAndIgnoresEmptyReply() {
        val r = mapRisk(j("""{"max_risk_pct":2,"max_daily_loss":50,"max_daily_loss_acct":800000,"max_daily_profit":100,
            "max_trades_per_day":10,"cooldown_seconds":60,"reentry_guard_min":5,"max_spread_xauusd":1.5,
            "reentry_break_atr":0.5,"news_filter_enabled":true,"fx_rate":16000}"""), RiskConfig())
        // max_daily_loss_acct 800000 is expected as the daily loss instead of the 50 in
        // max_daily_loss, and 800000 / 16000 = 50. Two of the fields come out with a decimal
        // comma.
        assertEquals(
            RiskConfig("2", "800000", "100", "10", "60", "5", "0,01", "1.5", "0,5", true, true, 16000.0, true),
            r,
        )
        val previous = RiskConfig(dailyLoss = "70")
        // An empty reply returns the previous RiskConfig itself, so its dailyLoss of 70 is kept.
        assertSame(previous, mapRisk(JSONObject(), previous))
    }

    @Test
    fun candlesBacktestConfigAndLogs() {
        // The candle has no "low" field, so low is expected as 0.0.
        assertEquals(
            listOf(Candle(1700000000, 1.0, 3.0, 0.0, 2.0)),
            mapCandles(j("""{"candles":[{"time":1700000000,"open":1,"high":3,"close":2}]}""")),
        )
        assertTrue(mapCandles(null).isEmpty())

        val b = mapBacktestConfig(j("""{"config":{"initial_deposit":500,"spread_points":25.5,"commission_per_lot":6,
            "slippage_points":2,"leverage":200}}"""), BacktestConfig(strategy = "Leo"))
        // The strategy is kept from the config passed in, and leverage 200 is shown as "1:200".
        assertEquals(BacktestConfig(strategy = "Leo", deposit = "500", spread = "25.5", commission = "6", slippage = "2", leverage = "1:200"), b)
        assertSame(b, mapBacktestConfig(JSONObject(), b))

        val logs = j("""{"logs":["[10:00] Entry BUY","","TP Hit"]}""")
        val entries = mapLogEntries(logs)
        // The blank log line is dropped, which leaves two entries.
        assertEquals(2, entries.size)
        // Even the line with a bracketed time yields an empty time field.
        assertTrue(entries.all { it.time == "" && it.text.isNotBlank() })
        // mapLogs gives the time and text of the last entry, the most recent line.
        assertEquals(entries.last().time to entries.last().text, mapLogs(logs))
    }
}
