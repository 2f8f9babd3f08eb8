/*
 * Tests MainViewModel against local servers, starting from prefs that look like a finished login.
 * Each test builds the view model through its own ViewModelStore, which is cleared afterwards so
 * the model's jobs stop. Progress is made by waitUntil, which advances the Robolectric main
 * looper, where viewModelScope runs, while real time passes for the server threads. The tests then
 * change prefs or start extra servers and wait for the state the view model should reach.
 */
package id.astro.scalper

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import id.astro.scalper.data.CTraderCredentials
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LicenceServer
import stubs.OpenApiServer

/** The view model's jobs against the stand-ins, starting behind the licence check (prefs as a login leaves them). */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    /**
     * LoggedIn starts the bot server and fills prefs before each test and shuts the server down
     * afterwards.
     */
    @get:Rule
    val login = LoggedIn()
    /**
     * These are getters because the rule only creates prefs in before(), which runs after the test
     * instance is constructed.
     */
    private val bot get() = login.server
    private val prefs get() = login.prefs
    /**
     * A private store, so tearDown can clear it and end the view model's coroutines between tests.
     */
    private val store = ViewModelStore()

    @After
    fun tearDown() = store.clear()

    private fun vm(): MainViewModel =
        ViewModelProvider(store, MainViewModel.factory(ApplicationProvider.getApplicationContext()))[MainViewModel::class.java]

    /** Runs the main looper (viewModelScope) in step with the clock until [cond] holds. */
    private fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each pass moves the looper's clock 50 ms and also sleeps 50 ms of real time, so
            // delayed coroutines and network replies both get a chance to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /**
     * Waits on wall-clock time only, which gives background work a fixed window to show any
     * change.
     */
    private fun idle(ms: Long) = (System.currentTimeMillis() + ms).let { end -> waitUntil { System.currentTimeMillis() > end } }

    @Test
    fun storedSessionStartsRuntimeAndA401LogsOutForGood() {
        val vm = vm()
        waitUntil { vm.state.dashboard.serverOnline && vm.state.liveConnected && vm.state.strategies.isNotEmpty() }
        // only the socket's tick brings the time with seconds (the status poll brings "HH:mm UTC+2")
        waitUntil { Regex("\\d\\d:\\d\\d:\\d\\d").matches(vm.state.dashboard.brokerTime) }

        // Changing the stored token makes the next request fail authentication; per the test name,
        // this is the 401 path that must log out.
        prefs.sessionToken = "expired"
        waitUntil { !vm.state.loggedIn }
        assertEquals("Sesi berakhir. Silakan login kembali.", vm.state.authError)
        val countdown = vm.state.dashboard.candleRemainingSec
        idle(3_000)
        // An unchanged countdown after 3 seconds shows the logout stopped the candle timer.
        assertEquals("countdown stopped by logout", countdown, vm.state.dashboard.candleRemainingSec)
    }

    @Test
    fun licenceServerRefusingValidationLogsOut() {
        // Starting the licence server makes the licence check reachable; it refuses validation,
        // and the test expects the session token to be cleared.
        val licence = LicenceServer().apply { start() }
        try {
            val vm = vm()
            waitUntil { !vm.state.loggedIn }
            assertEquals("Lisensi tidak aktif. Silakan hubungi admin.", vm.state.authError)
            assertEquals("", prefs.sessionToken)
        } finally {
            licence.shutdown()
        }
    }

    @Test
    fun workerDiscoveryFindsTheStandInPort() {
        // Port 0 forces the view model to discover the worker port itself and write it back to
        // prefs.
        prefs.workerPort = 0
        val vm = vm()
        waitUntil { prefs.workerPort == bot.workerPort && vm.state.dashboard.serverOnline }
    }

    @Test
    fun directLinkFillsTheStateAndClosesTheFirstPosition() {
        val openApi = OpenApiServer(bot)
        // Makes this JVM accept the OpenApiServer's connection before the direct link connects to
        // it.
        openApi.trustInThisJvm()
        openApi.start()
        try {
            // With no session token and an unreachable bot, only the direct broker link can fill
            // the state.
            prefs.sessionToken = ""
            prefs.serverUrl = "http://127.0.0.1:1" // the bot is not reachable: the close goes to the broker
            val vm = vm()
            vm.direct.connect(CTraderCredentials(openApi.clientId, openApi.clientSecret, openApi.accessToken, openApi.accountId, "127.0.0.1"))
            waitUntil {
                val s = vm.state
                s.directStatus == "live" && s.directBid > 0 && s.dashboard.equity > 0 && !s.dashboard.noTrade && s.candles.isNotEmpty()
            }
            assertEquals("BUY", vm.state.dashboard.tradeSide)
            assertEquals("0.02", vm.state.dashboard.lot)

            vm.tradeAction("/api/trade/close")
            waitUntil { vm.state.dashboard.noTrade }
            assertEquals("Perintah tutup posisi dikirim ke cTrader", vm.state.message)
            // No open position remains on the bot server, confirming that the close went through
            // the broker link.
            assertNull(bot.withState { open })
        } finally {
            openApi.shutdown()
        }
    }
}
