/*
 * Checks the dashboard against the server from LoggedIn, on a fixed phone size so the cards and
 * dialogs fit. Tests change server state through withState and then wait for the screen or the
 * view model to follow, and some read back what the app sent. They cover the status card and
 * equity ticks, the daily loss limit after a risk save, the strategy detail dialog, breakeven,
 * trailing and closing commands, and the chart's navigation, markers and live candle.
 */
package id.astro.scalper.ui

import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import id.astro.scalper.LoggedIn
import id.astro.scalper.MainActivity
import id.astro.scalper.await
import id.astro.scalper.awaitText
import id.astro.scalper.data.format
import id.astro.scalper.data.money
import id.astro.scalper.showsText
import id.astro.scalper.vm
import java.util.Locale
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Signal

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi") // a phone's size and density: the cards and the detail dialog fit
class DashboardScreenTest {
    /**
     * Order 0 makes the logged-in server ready before the activity rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val bot = LoggedIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val server get() = bot.server

    /**
     * Matches by substring, so a tile can be tapped by part of its label.
     */
    private fun tap(text: String) = rule.onNodeWithText(text, substring = true).performClick()

    @Test
    fun dashboardShowsTheServerStatusAndATickMovesTheEquity() {
        // Waiting for the equity first means the first status reply has been drawn.
        rule.awaitText(money(server.equity, "USD"))
        val trade = server.withState { open!! }
        listOf(
            "Connected", "Demo", "Hari Ini P/L", "Batas Loss Harian", "Deposit: $1,500.00", "Withdraw: $200.00", "Net:",
            "M5", "BUY - Niejar Trend Breakout", format(trade.entry, 2), "Lot", "SL", "TP", "Floating PnL:",
            "Siap", "In Position", "Waiting (", "Log Terakhir",
        ).forEach { rule.awaitText(it) }
        // the log text reaches the card through the mapper's blank literals (a space between characters)
        rule.await { rule.showsText("B o t") }
        // Moving the price moves the open trade's floating P/L, so the equity shown must change.
        server.price += 7.5
        rule.awaitText(money(server.equity, "USD"))
    }

    @Test
    fun theDailyLossLimitShowsWhatIsLeftOfTheBudgetAndFollowsARiskSave() {
        server.withState {
            risk.put("max_daily_loss", 80)
            val t = open!! // a BUY: the bid sets its P/L, so the day (closed today + floating) ends at -30
            // Per-unit P/L is (price - entry) * lots * 100. Floating has to be -30 minus today's
            // closed P/L. If that closed P/L were +8.40, the price would be set so that floating
            // reaches -38.40.
            price = t.entry + (-30 - tradesIn("today").sumOf { it.pnl }) / (t.lots * 100)
        }
        // With a limit of 80 and the day at -30, 50 is left.
        rule.awaitText("$50.00 / $80.00")
        rule.onAllNodesWithText("Strategi").onLast().performClick()
        rule.awaitText("Global Risk")
        // The second text field on the Strategi screen is the one whose value reaches
        // max_daily_loss, as the wait below checks.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("100")
        tap("Simpan Global Risk")
        rule.await { server.withState { risk.getDouble("max_daily_loss") } == 100.0 }
        rule.onNodeWithText("Dashboard").performClick()
        // With the new limit of 100 and the same -30 day, 70 is left.
        rule.awaitText("$70.00 / $100.00")
    }

    @Test
    fun aStrategyTileOpensItsDetailAndTutupClosesIt() {
        rule.awaitText("Cheva Momentum Breakout")
        // The expected "met/total" comes from the server's own signal for this strategy, not from
        // the app.
        val sig = server.withState { Signal(this, strat("cheva_momentum_breakout")!!) }
        tap("Cheva Momentum Breakout")
        rule.awaitText("${sig.met}/${sig.indicators.size} OK")
        rule.awaitText("ARAH YANG DITUNGGU")
        rule.onNodeWithText("Parameter Config").performClick()
        rule.awaitText("lookback")
        rule.onNodeWithText("Tutup").performClick()
        rule.await { !rule.showsText("Cek Indikator") }
    }

    @Test
    fun breakevenTrailingAndTutupOrderSendTheirCommands() {
        rule.awaitText("BUY - Niejar")
        tap("Breakeven")
        // Each toggle must be set both on the server and in the dashboard state.
        rule.await { server.withState { breakEven } && rule.vm.state.dashboard.beEnabled }
        tap("Trailing Stop")
        rule.await { server.withState { trailing } && rule.vm.state.dashboard.trailingEnabled }
        tap("Tutup Order")
        rule.awaitText("No Trade")
        assertTrue(server.withState { open == null })
        assertFalse(rule.showsText("BUY - Niejar"))
    }

    private fun openTheChart() {
        rule.awaitText("BUY - Niejar")
        // The chart is opened only once strategies have loaded, since its strategy chips come from
        // that list.
        rule.await { rule.vm.state.strategies.isNotEmpty() }
        rule.onNodeWithContentDescription("Chart").performClick()
        rule.awaitText("90 candle")
    }

    @Test
    fun theChartShowsCandlesIndicatorsAndMarkersAndClosesByBackAndTab() {
        openTheChart()
        rule.awaitText("EMA Fast")
        rule.await { rule.vm.state.chartMarkers.isNotEmpty() }
        // Tapping the current strategy's chip opens the chip list, and the second tap picks Cheva.
        rule.onNodeWithText("Niejar Trend Breakout").performClick()
        rule.onNodeWithText("Cheva Momentum Breakout").performClick()
        rule.await { rule.vm.state.chartStrategy == "cheva_momentum_breakout" && rule.showsText("Cheva Momentum Breakout") }
        // The clickable node next to the text BUY is tapped, and afterwards the server must have
        // no open trade.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("BUY"))).performClick()
        rule.await { server.withState { open == null } }
        // The system back press must close the chart and return to the dashboard.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.awaitText("Posisi Terbuka")
        rule.onNodeWithContentDescription("Chart").performClick()
        rule.awaitText("candle · drag")
        // The bottom tab closes the chart as well.
        rule.onNodeWithText("Dashboard").performClick()
        rule.awaitText("Posisi Terbuka")
        assertFalse(rule.showsText("candle · drag"))
    }

    @Test
    fun aCandleThatArrivesWhileTheChartIsOpenIsReachedByDoubleTapAndPan() {
        server.withState { path.subList(0, path.size - 100).clear() } // fewer bars than the chart asks for, so a new one adds to them
        rule.awaitText("Mengerti")
        rule.onNodeWithText("Mengerti").performClick() // its dialog is a second root
        openTheChart()
        // onRoot needs a single root, which is why the news dialog is dismissed first.
        val chart = rule.onRoot()
        // A swipe to the right across the chart pans back in history.
        val back = { chart.performTouchInput { swipeRight(width * 0.2f, width * 0.6f) } }
        // the chart's gestures are in use before the new candle: back in history, away from live
        chart.performTouchInput { doubleClick() }
        back()
        // The open price is formatted to two decimals in the US locale, so "O $open" matches the
        // label text exactly.
        val open = String.format(Locale.US, "%.2f", server.price + 1.23)
        // A bar is added 300 s after the last one, with an open of price + 1.23, a high of price +
        // 2, and price as both low and close.
        server.withState { path += doubleArrayOf(path.last()[0] + 300, open.toDouble(), price + 2, price, price) }
        // 100 bars plus the new one.
        rule.await { rule.vm.state.candles.size == 101 }
        // Because the chart has been panned back, the new bar's open must not be shown yet.
        assertFalse(rule.showsText("O $open"))
        // The double tap brings the view to the newest bar, where its open becomes visible.
        chart.performTouchInput { doubleClick() }
        rule.awaitText("O $open")
        back()
        rule.await { !rule.showsText("O $open") }
        // Swiping left pans forward again, back to the new bar.
        chart.performTouchInput { swipeLeft(width * 0.6f, width * 0.2f) }
        rule.awaitText("O $open")
    }
}
