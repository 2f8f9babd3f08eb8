/*
 * Opens the Jurnal and Evaluasi tabs and checks the totals, tables and filters built from the
 * seeded trades on the server from LoggedIn. The period chips and view tabs are tapped after
 * scrolling them into view. Values that depend on the clock, such as the session and weekday of
 * each close, are read from the server's own evaluation report rather than written as fixed
 * numbers. The TS Audit part checks the count chips and their filtering of win, loss and open
 * rows.
 */
package id.astro.scalper.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import id.astro.scalper.LoggedIn
import id.astro.scalper.MainActivity
import id.astro.scalper.await
import id.astro.scalper.awaitText
import id.astro.scalper.data.signedMoney
import id.astro.scalper.showsText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.evaluation

/** Journal and Evaluation against the bot stand-in's seed trades (tradesIn(period) of stubs/bot-seed.json). */
@RunWith(RobolectricTestRunner::class)
class JournalEvaluationTest {
    @get:Rule(order = 0)
    val bot = LoggedIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls before tapping, since the chips may be off screen.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The unmerged tree is searched so that text inside merged table cells is also found.
     */
    private fun shows(text: String) =
        rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun open(tab: String) {
        rule.awaitText("ASTRo Scalper")
        rule.onNodeWithText(tab).performClick()
    }

    @Test
    fun journalShowsTheResultsOfTheSelectedPeriod() {
        open("Jurnal")
        // Today: 3 trades (+7.40, -3.60, +4.60).
        rule.awaitText("3 entry")
        // +8.40 over 3 trades averages +2.80. The average win of 6.00 against the 3.60 loss gives
        // 1:1.67.
        listOf("+$8.40", "+$2.80", "1:1.67", "Cheva Momentum Breakout", "-$3.60", "2331.40", "2335.10", "25m")
            .forEach { assertTrue(it, rule.showsText(it)) }
        assertFalse(rule.showsText("Riwayat Dana"))
        tap("Per Arah")
        rule.awaitText("+$12.00") // BUY: +7.40 +4.60

        // 30 days: 9 trades (BUY +21.10, SELL +27.40), a deposit and a withdrawal.
        tap("Bulan Ini")
        rule.awaitText("9 entry")
        rule.awaitText("2 transaksi") // the fund history loads after the journal
        // 21.10 + 27.40 = 48.50, and 48.50 / 9 is about 5.39.
        listOf("+$48.50", "+$5.39", "1:1.98", "+$21.10", "+$27.40", "2 transaksi", "+$500.00", "-$200.00", "Top up", "2342.50")
            .forEach { assertTrue(it, rule.showsText(it)) }
        tap("Per Strategi")
        rule.awaitText("+$33.60")
        assertTrue(rule.showsText("Cancer Trend Persistence"))
    }

    @Test
    fun evaluationShowsCardsTablesAndTheSlPlusAudit() {
        open("Evaluasi")
        rule.awaitText("+$7.40") // today: Cheva's one trade
        tap("Semua") // all: Cheva's three trades
        rule.awaitText("+$33.60")
        assertFalse(rule.showsText("Rsp"))
        // Tapping a strategy card shows its own trade list, where the "Rsp" column appears.
        tap("Cheva Momentum Breakout")
        rule.await { rule.showsText("Rsp") }
        listOf("2331.40", "2342.50", "2288.40").forEach { assertTrue(it, rule.showsText(it)) }

        // The session and weekday of each close follow the clock, so the rows to expect come from the stand-in's report.
        val eval = bot.server.withState { evaluation("all") }
        // Returns the first row with a non-zero net, optionally only among the given labels,
        // formatted with a sign and no decimals as the table shows it.
        fun firstNet(key: String, labels: Set<String>?): String {
            val arr = eval.getJSONArray(key)
            val row = (0 until arr.length()).map { arr.getJSONObject(it) }
                .first { (labels == null || it.getString("label") in labels) && it.getDouble("net") != 0.0 }
            return signedMoney(row.getDouble("net"), "USD", 0)
        }
        tap("By Session")
        rule.await { shows(firstNet("by_session", null)) }
        tap("Per Hari")
        // Only weekdays are allowed here, because the day table lists five rows.
        rule.await { shows(firstNet("by_day", setOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday"))) }

        // SL+ audit: 10 closed trades (6 won, 4 lost) and the open one being watched.
        tap("TS Audit")
        // The total is 11: 10 closed trades plus the one still open.
        rule.awaitText("Total TS: 11")
        listOf("Watching: 1", "TP after close: 6", "SL after close: 4", "TP Hit", "SL Hit", "Posisi terbuka")
            .forEach { assertTrue(it, rule.showsText(it)) }
        // performScrollTo moves only the chips' own sideways row; scroll the page so they sit at its top.
        val page = rule.onAllNodes(hasScrollAction()).onFirst()
        // This is the distance from the page's top edge down to the chip row.
        val dy = rule.onNodeWithText("Watching: 1").fetchSemanticsNode().positionInRoot.y - page.fetchSemanticsNode().boundsInRoot.top
        // Scrolling the page by that distance puts the chips at the top, where they can be tapped.
        page.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
        rule.onNodeWithText("Watching: 1").performClick()
        // The Watching chip leaves only the open position, so the TP and SL rows disappear.
        rule.await { !rule.showsText("TP Hit") }
        assertTrue(rule.showsText("Posisi terbuka") && !rule.showsText("SL Hit"))
        rule.onNodeWithText("SL after close: 4").performClick()
        rule.await { rule.showsText("SL Hit") }
        assertFalse(rule.showsText("TP Hit") || rule.showsText("Posisi terbuka"))
    }
}
