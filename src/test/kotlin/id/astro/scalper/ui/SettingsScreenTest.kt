/*
 * Opens the Settings tab against the server from LoggedIn and checks each menu. The menus covered
 * are the profile and avatar picker, broker linking, account switching and cancelling, the info
 * pages, the password and PIN change, the lock-screen toggle and logout. Activity results are
 * faked through the Robolectric activity shadow. The extension helpers are shared with
 * SettingsCredentialsTest, which logs in as admin and edits the live credentials. Most checks read
 * state back from bot.server or bot.prefs after the screen settles.
 */
package id.astro.scalper.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import id.astro.scalper.LoggedIn
import id.astro.scalper.MainActivity
import id.astro.scalper.await
import id.astro.scalper.awaitText
import id.astro.scalper.showsText
import id.astro.scalper.vm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Waits for the dashboard title, opens the tab, and then waits for the profile name so later taps
 * find the Settings content.
 */
private fun ComposeTestRule.openSettings() {
    awaitText("ASTRo Scalper")
    onNodeWithText("Settings").performClick()
    awaitText("Trader Stub")
}

/**
 * Scrolls before tapping, because the settings list is longer than the screen.
 */
private fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** Types [values] into the text fields on screen, in order; null skips a field. */
private fun ComposeTestRule.fill(vararg values: String?) = values.forEachIndexed { i, v ->
    if (v != null) onAllNodes(hasSetTextAction())[i].run { performTextClearance(); performTextInput(v) }
}

/**
 * Native graphics mode lets the avatar test's bitmap be decoded and drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    @get:Rule(order = 0)
    val bot = LoggedIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openSettings() = rule.openSettings()

    private fun click(text: String) = rule.click(text)

    private fun openMenu(title: String) = rule.onNodeWithText(title).performScrollTo().performClick()

    /** Taps the dimmed backdrop of the settings modal (the app's root; the news alert may be a second one). */
    private fun closeModal() = rule.onAllNodes(isRoot())[0].performTouchInput { click(Offset(8f, 8f)) }

    @Test
    fun profileLicenceAndDeviceShowAndAPickedPhotoBecomesTheAvatar() {
        openSettings()
        // The profile, licence key, plan and expiry must all come from the server.
        listOf(bot.server.account, bot.server.licenseKey, "Pro", "2027-12-31").forEach { rule.awaitText(it) }
        openMenu("Keamanan")
        // The Keamanan menu shows this install's device id from prefs.
        rule.awaitText(bot.prefs.deviceId)
        closeModal()

        val image = File(rule.activity.cacheDir, "face.png")
        // A 600×400 single-colour PNG is written to cache to be returned as the picked image.
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        // Tapping the node that reads T must start the picker.
        click("T")
        val shadow = shadowOf(rule.activity)
        // The shadow records the activity that was started, so no real picker opens.
        val picked = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picked.intent.action)
        // The file URI is handed back as the chosen content.
        shadow.receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The picked image must reach the server before the screen's Avatar node is checked.
        rule.await { bot.server.withState { avatar }.isNotBlank() }
        rule.await { rule.onAllNodesWithContentDescription("Avatar").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun brokerOpensWithStatusAndAccountsAndSwitchingWaitsForTheDashboard() {
        openSettings()
        openMenu("Broker")
        rule.awaitText("Terhubung • Stub Broker 7001001 (Demo)")
        rule.awaitText("Live • 8002002")
        click("Live • 8002002")
        rule.awaitText("Mengganti akun broker…")
        // A longer 60 s timeout is used here, because the switch waits for the new account before
        // the dashboard returns.
        rule.await(60_000) { rule.showsText("ASTRo Scalper") && rule.onAllNodesWithText("Live").fetchSemanticsNodes().isNotEmpty() }
        // The server records the account id 5002002 for the entry shown as 8002002.
        assertEquals("5002002", bot.server.withState { activeAccountId })
    }

    @Test
    fun aPendingSwitchCanBeCancelled() {
        openSettings()
        openMenu("Broker")
        rule.awaitText("Live • 8002002")
        click("Live • 8002002")
        rule.awaitText("Mengganti akun broker…")
        // The server has taken the switch and the app is waiting for the account to go live.
        rule.await { rule.vm.state.dashboard.switchingAccount }
        click("Batalkan")
        rule.await { !rule.showsText("Mengganti akun broker…") }
        repeat(50) { rule.await { true } } // 5 s of app time: a live watch would have opened the dashboard at 3 s
        assertTrue(rule.showsText("Trader Stub"))
    }

    @Test
    fun disconnectUnlinksAndConnectOpensTheServersOAuthPage() {
        openSettings()
        openMenu("Broker")
        rule.awaitText("Terhubung •")
        click("Putuskan")
        rule.awaitText("Belum terhubung")
        assertFalse(bot.server.withState { brokerConnected })
        click("Hubungkan cTrader")
        val shadow = shadowOf(rule.activity)
        // The browser intent is captured by the shadow instead of being launched.
        rule.await { shadow.peekNextStartedActivity() != null }
        val url = shadow.nextStartedActivity.data.toString()
        // The link must be on the same server and carry the OAuth path.
        assertTrue(url, url.startsWith(bot.server.url) && "/oauth/ctrader" in url)
    }

    @Test
    fun supportFaqTermsLanguageAndAboutOpenAndClose() {
        openSettings()
        mapOf(
            "Support" to "BANTUAN", "FAQ" to "Kapan bot mengambil order?", "Syarat & Ketentuan" to "SYARAT & KETENTUAN",
            "Bahasa" to "BAHASA", "Tentang" to "Versi 3.2.34",
        ).forEach { (menu, body) ->
            openMenu(menu)
            rule.awaitText(body)
            closeModal()
            rule.await { !rule.showsText(body) }
        }
    }

    @Test
    fun changePasswordWithAPinThenLockScreenOnAndLogout() {
        openSettings()
        click("Ubah Sandi")
        rule.awaitText("Ubah Sandi & PIN")
        // The old password is wrong here, and 1234 goes into the fourth field.
        rule.fill("salah", null, null, "1234")
        click("Simpan")
        rule.awaitText("Sandi lama salah.")
        // Only three values are given, so the fourth field keeps the 1234 typed before.
        rule.fill(bot.server.withState { password }, "sandi-baru-2", "sandi-baru-2")
        click("Simpan")
        rule.await { !rule.showsText("Ubah Sandi & PIN") }
        rule.onNodeWithText("Sandi & PIN berhasil diubah.").performClick() // the toast would take the taps at the bottom
        // The new password must be stored on the server and the PIN in local prefs.
        assertEquals("sandi-baru-2" to "1234", bot.server.password to bot.prefs.authPin)
        // It is the only toggleable node on screen, and turning it on must set lockscreenEnabled
        // in prefs.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNode(isToggleable()).assertIsOn()
        assertTrue(bot.prefs.lockscreenEnabled)

        click("Keluar dari Akun")
        rule.onNodeWithText("Keluar").performClick()
        rule.awaitText("Masuk dengan akun lisensi Anda")
    }
}

/**
 * Logs in with admin set, so Settings shows the credential editor for the demo and live modes.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsCredentialsTest {
    @get:Rule(order = 0)
    val bot = LoggedIn(admin = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads a saved field of one mode from the server's credentials.
     */
    private fun saved(mode: String, key: String) = bot.server.withState { credentials.getJSONObject(mode).getString(key) }

    @Test
    fun adminEditsSavesDetectsAndResetsTheLiveCredentials() {
        rule.openSettings()
        rule.awaitText("Mode aktif: DEMO")
        rule.awaitText("5001001")
        rule.click("Live")
        rule.awaitText("Belum diisi")
        rule.click("Edit")
        val app = bot.server.withState { ctraderApp }
        // The app values are copied from the server so that account detection succeeds, and the
        // refresh token is a test value checked after saving.
        rule.fill(app.getString("client_id"), app.getString("client_secret"), app.getString("access_token"), "live-refresh")
        rule.click("Deteksi Akun")
        rule.awaitText("Account terdeteksi: 5002002")
        rule.click("Simpan")
        // Saving stores the detected account id along with the refresh token.
        rule.await { saved("live", "account_id") == "5002002" }
        assertEquals("live-refresh", saved("live", "refresh_token"))
        rule.awaitText("Tersimpan")
        rule.click("Reset")
        // Reset must clear the live client_id on the server, and the screen must show the mode as
        // empty again.
        rule.await { saved("live", "client_id").isEmpty() }
        rule.awaitText("Belum diisi")
    }
}
