/*
 * Drives the Strategi screen of MainActivity under Robolectric against the LoggedIn rule's stub
 * bot server. Each test opens one tab through openTab, edits the form through semantics nodes, and
 * then polls both the server state (read under its lock through withState) and the rendered nodes.
 * The tests cover the Risiko, Strategi and Backtest tabs.
 */
package id.astro.scalper.ui

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.filter
import id.astro.scalper.LoggedIn
import id.astro.scalper.MainActivity
import id.astro.scalper.await
import id.astro.scalper.awaitText
import id.astro.scalper.data.signedMoney
import id.astro.scalper.vm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backtest
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StrategyScreenTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val bot = LoggedIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Indexes every text-input node in tree order, so the meaning of i depends on the open tab. On
     * Risiko, for example, 0 is max risk per trade and 3 is max trades per day, as the assertions
     * after saving show.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    /**
     * Counts the matches instead of using assertExists, so text that appears in several places
     * still passes, and the failure message names the text.
     */
    private fun assertShown(text: String) = assertTrue(text, rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())
    /**
     * Copies the risk object while holding the state lock, so later reads cannot see the tick
     * thread's changes halfway through.
     */
    private fun risk() = bot.server.withState { JSONObject(risk.toString()) }
    /**
     * toString lets the assertions compare "25" whether the value was stored as a number or as a
     * string.
     */
    private fun lookback(key: String) = bot.server.withState { strat(key)!!.config.get("lookback").toString() }

    private fun openTab(tab: String) {
        rule.awaitText("ASTRo Scalper")
        rule.awaitText("Mengerti")
        rule.onNodeWithText("Mengerti").performClick()
        rule.onAllNodesWithText("Strategi").onLast().performClick()
        // Risiko is the tab shown on arrival, so it needs no click, while the other tabs do.
        rule.awaitText("Global Risk")
        if (tab != "Risiko") rule.onAllNodesWithText(tab).onFirst().performClick()
    }

    @Test
    fun riskFormSavesItsFieldsAndTheNewsSwitchFlipsTheFilter() {
        openTab("Risiko")
        rule.awaitText("US CPI m/m")
        rule.awaitText("FOMC Member Speaks")
        rule.awaitText("Unemployment Claims")
        // The comma decimal is read as 1.5, as the following await shows.
        field(0).performTextReplacement("1,5")
        field(3).performTextReplacement("7")
        rule.onNodeWithText("Simpan Global Risk", substring = true).performClick()
        // await polls because saving is asynchronous. optDouble gives NaN while the key is
        // missing, which keeps the condition false.
        rule.await { risk().optDouble("max_risk_per_trade") == 1.5 }
        assertEquals(7, risk().getInt("max_trades_per_day"))
        // The form is rebuilt from what the stand-in reports back: "1,5" comes back as "1.5".
        rule.await { rule.onAllNodes(hasSetTextAction() and hasText("1.5")).fetchSemanticsNodes().isNotEmpty() }

        // Waits until the server flag and the drawn switch agree, so neither side lags behind the
        // other.
        fun switchShows(on: Boolean) = rule.await {
            risk().getBoolean("news_filter_enabled") == on &&
                rule.onAllNodes(isToggleable() and if (on) isOn() else isOff()).fetchSemanticsNodes().isNotEmpty()
        }
        // The switch starts on, and onNode requires exactly one toggleable node on this tab.
        rule.onNode(isToggleable()).assertIsOn().performClick()
        switchShows(false)
        rule.onNode(isToggleable()).performClick()
        switchShows(true)
    }

    @Test
    fun checkboxTogglesAStrategyAndItsEditorSavesAndResets() {
        openTab("Strategi")
        // One seeded strategy starts inactive. Its row is found by its description, and the row's
        // first clickable child toggles it.
        rule.awaitText("5 of 6 selected")
        val row = hasText("Stays with a persistent trend.", substring = true) and hasClickAction()
        rule.onNode(row).onChildren().filter(hasClickAction()).onFirst().performClick()
        rule.awaitText("6 of 6 selected")
        assertEquals(true, bot.server.withState { strat("cancer_trend_persistence")!!.active })
        rule.onNode(row).onChildren().filter(hasClickAction()).onFirst().performClick()
        rule.awaitText("5 of 6 selected")

        rule.onNodeWithText("Cheva Momentum Breakout").performClick()
        rule.awaitText("Status: ACTIVE")
        // The only input showing "20" is the lookback field, as the saved value "25" then
        // confirms.
        rule.onNode(hasSetTextAction() and hasText("20")).performTextReplacement("25")
        rule.onNodeWithText("Simpan").performClick()
        rule.awaitText("Parameter strategi tersimpan.")
        assertEquals("25", lookback("cheva_momentum_breakout"))

        // Reset asks for confirmation and copies the defaults back, so both the server and the
        // field return to 20.
        rule.onNodeWithText("Reset").performClick()
        rule.onNodeWithText("Ya, reset").performClick()
        rule.awaitText("Parameter sudah kembali ke setelan pabrik.")
        assertEquals("20", lookback("cheva_momentum_breakout"))
        rule.onNode(hasSetTextAction() and hasText("20")).assertExists()
    }

    @Test
    fun backtestShowsTheResultOfTheEditedFormAndAFailingRunItsError() {
        openTab("Backtest")
        rule.awaitText("Mesin Backtest")
        // field(0) holds the candle count and field(1) the initial deposit, matching the candles
        // and initial_deposit in the body below.
        field(0).performTextReplacement("300")
        field(1).performTextReplacement("1000")
        rule.onNodeWithText("Run Backtest").performScrollTo().performClick()
        // Calling the stub's backtest again with the request the form should send gives the
        // figures the screen must display.
        val body = JSONObject().put("strategy", "cheva_momentum_breakout").put("candles", 300).put("params", JSONObject())
            .put("backtest_params", JSONObject().put("initial_deposit", 1000).put("lot_size", 0.01).put("spread_points", 30)
                .put("commission_per_lot", 7).put("slippage_points", 5).put("leverage", 500).put("model", "ohlc"))
        val reply = bot.server.withState { backtest(body) }
        val stats = reply.getJSONObject("stats")
        rule.awaitText("Hasil Backtest")
        assertShown(signedMoney(stats.getDouble("net_profit"), "USD"))
        assertShown(stats.getInt("total_trades").toString())
        // Locale.US keeps a dot as the decimal separator in the expected strings.
        assertShown("%.1f%%".format(Locale.US, stats.getDouble("winrate")))
        assertShown("%.2f".format(Locale.US, stats.getDouble("profit_factor")))
        assertShown("%.1f%%".format(Locale.US, stats.getDouble("max_drawdown")))
        val curve = reply.getJSONArray("equity_curve")
        // The view model holds the curve as Floats, so the reply's doubles are narrowed before
        // comparing.
        assertEquals((0 until curve.length()).map { curve.getDouble(it).toFloat() }, rule.vm.state.backtestResult!!.equity)

        rule.onNodeWithText("Backtest selesai").performClick()
        // Zero candles fails the stub's first check, count <= 0, before the deposit and lot checks
        // run.
        field(0).performTextReplacement("0")
        rule.onNodeWithText("Run Backtest").performScrollTo().performClick()
        rule.awaitText("Backtest gagal: no candles to test")
    }
}
