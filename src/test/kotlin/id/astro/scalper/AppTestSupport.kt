package id.astro.scalper

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import id.astro.scalper.data.AppPrefs
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.BotServer
import java.time.Duration

/**
 * Starts the bot stand-in and leaves the prefs as a successful login leaves them (behind the licence
 * check: nothing listens at the licence server's address). Put it before the compose rule:
 * `@get:Rule(order = 0) val bot = LoggedIn()` and `@get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()`.
 */
class LoggedIn(private val admin: Boolean = false, private val configure: AppPrefs.() -> Unit = {}) : ExternalResource() {
    val server = BotServer()
    lateinit var prefs: AppPrefs

    override fun before() {
        server.start()
        prefs = AppPrefs(ApplicationProvider.getApplicationContext())
        prefs.serverUrl = server.url
        prefs.sessionToken = server.token
        prefs.workerPort = server.workerPort
        prefs.authAccount = server.account
        prefs.authName = "Trader Stub"
        prefs.authEmail = server.account
        prefs.authLicenseKey = server.licenseKey
        prefs.authPlan = "Pro"
        prefs.authExpiry = "2027-12-31"
        prefs.authIsAdmin = admin
        prefs.configure()
    }

    override fun after() = server.shutdown()
}

/**
 * Waits until [condition] holds, letting the app's main-thread work (view-model coroutines, their
 * delays) and the stand-ins' threads run in between.
 */
fun ComposeTestRule.await(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "$what not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** The view model that the activity under test holds. */
val AndroidComposeTestRule<*, MainActivity>.vm: MainViewModel
    get() = ViewModelProvider(activity)[MainViewModel::class.java]

/** Waits until some node shows [text] (substring). */
fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 15_000) =
    await(timeoutMs, "text \"$text\"") { showsText(text) }

fun SemanticsNodeInteractionsProvider.showsText(text: String) =
    onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
