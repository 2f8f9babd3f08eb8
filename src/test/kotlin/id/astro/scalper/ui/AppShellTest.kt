/*
 * Drives MainActivity with Compose test rules against the server that LoggedIn sets up, with a
 * stored session whose PIN is 2468 and lock screen on. The LoggedIn rule runs at order 0, so its
 * server and prefs exist before the activity launches at order 1. Tests cover the PIN lock at
 * start and after backgrounding, the five bottom tabs, the power button's start and stop, and the
 * high-impact news alert. The alert test mixes the virtual main clock, which drives the app's
 * refresh timers, with real wall time, which decides how far away a release is.
 */
package id.astro.scalper.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import id.astro.scalper.LoggedIn
import id.astro.scalper.MainActivity
import id.astro.scalper.await
import id.astro.scalper.awaitText
import id.astro.scalper.showsText
import id.astro.scalper.vm
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.nowS

/** The shell behind the licence check: a stored session, against the bot stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * The block runs on the session's prefs, so the app starts with this PIN and with the lock
     * screen enabled.
     */
    @get:Rule(order = 0)
    val bot = LoggedIn { authPin = "2468"; lockscreenEnabled = true }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Types into the only text field on the lock screen, then taps the button labelled "Buka".
     */
    private fun unlock(pin: String) {
        rule.onNode(hasSetTextAction()).performTextInput(pin)
        rule.onNodeWithText("Buka").performClick()
    }

    @Test
    fun lockedAtStartAndInTheBackgroundOnlyTheRightPinUnlocks() {
        rule.awaitText("Masukkan PIN")
        unlock("1111")
        // A wrong PIN shows the error and keeps the lock.
        rule.awaitText("PIN salah")
        unlock("2468")
        rule.awaitText("ASTRo Scalper")
        // Going down to CREATED and back to RESUMED acts as a trip to the background, which must
        // lock the app again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.awaitText("Masukkan PIN")
        unlock("2468")
        rule.awaitText("ASTRo Scalper")
    }

    @Test
    fun bottomNavigationSwitchesTheFiveTabs() {
        unlock("2468")
        rule.awaitText("ASTRo Scalper")
        for ((tab, header) in listOf("Jurnal" to "Riwayat Trade", "Evaluasi" to "Evaluasi performa", "Strategi" to "Strategy & Risk",
            "Settings" to "Keluar dari Akun", "Dashboard" to "ASTRo Scalper")) {
            // onFirst is used because a tab label can appear in more than one node, for example
            // "Dashboard" on both a header and the tab.
            rule.onAllNodesWithText(tab).onFirst().performClick()
            rule.awaitText(header)
        }
    }

    @Test
    fun powerAsksStopBotThenStopStopsItAndTheToastDismissesOnTap() {
        unlock("2468")
        rule.awaitText("Strategi Aktif")
        rule.onNodeWithContentDescription("Power").performClick()
        rule.onNodeWithText("Stop Bot?").assertExists()
        rule.onNodeWithText("Stop").performClick()
        rule.awaitText("Bot dihentikan")
        // The stop must reach the server's state, not only the app's toast.
        assertFalse(bot.server.withState { running })
        rule.onNodeWithText("Bot dihentikan").performClick()
        rule.waitForIdle()
        assertFalse(rule.showsText("Bot dihentikan"))
    }

    @Test
    fun powerOnAStoppedBotStartsIt() {
        // The bot is stopped before unlock, and the test waits for the view model to see that, so
        // the power button starts the bot without asking first.
        bot.server.withState { running = false }
        unlock("2468")
        rule.await { !rule.vm.state.dashboard.botRunning }
        rule.onNodeWithContentDescription("Power").performClick()
        rule.awaitText("Bot dijalankan")
        assertTrue(bot.server.withState { running })
    }

    @Test
    fun aHighImpactReleaseWithinTenMinutesShowsTheAlertUntilMengerti() {
        unlock("2468")
        rule.awaitText("Berita high impact segera rilis")
        rule.awaitText("US CPI m/m")
        rule.onNodeWithText("Mengerti").performClick()
        rule.await { !rule.showsText("Berita high impact") }
        // the next High release, in place of the one shown: due in 10 min 8 s, so outside the window when
        // the app loads it and inside it 8 s later
        val added = System.currentTimeMillis()
        // Entry 0 of the seeded news is replaced, so the newly added release is the one that
        // decides the alert.
        bot.server.withState {
            seed.getJSONArray("news").put(0, JSONObject().put("title", "Non-Farm Payrolls").put("impact", "High").put("currency", "USD")
                .put("minutes_from_now", (nowS() - start + 608) / 60.0))
        }
        // This advances only the virtual clock, so the refresh fetches the new list while the wall
        // clock has hardly moved.
        rule.mainClock.advanceTimeBy(61_000) // the watcher's news refresh
        rule.await { rule.vm.state.news.any { it.title == "Non-Farm Payrolls" } }
        assertFalse(rule.showsText("Berita high impact"))
        // The test really sleeps until 10 s of wall time have passed since the release was added.
        // At that point 608 - 10 = 598 s are left, under ten minutes, so the next refresh shows
        // the alert.
        Thread.sleep((added + 10_000 - System.currentTimeMillis()).coerceAtLeast(0))
        rule.mainClock.advanceTimeBy(61_000) // the same list again, 10 s later
        rule.awaitText("Berita high impact segera rilis")
        rule.awaitText("Non-Farm Payrolls")
    }
}
