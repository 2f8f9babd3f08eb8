/*
 * Starts MainActivity on a fresh install and checks the login gate against a LicenceServer. That
 * server is started when the test class is built and shut down after each test. One test saves a
 * PNG screenshot of the start screen. The other checks that empty fields are refused in the app
 * before any request, and that a filled form reaches the server and shows its refusal.
 */
package id.astro.scalper.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import id.astro.scalper.MainActivity
import id.astro.scalper.awaitText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.LicenceServer
import java.io.File

/** A fresh install: the login gate, with the licence server's stand-in listening (it refuses every login). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class LoginScreenTest {
    /**
     * The field initializer runs before the rule launches the activity, so the server is already
     * listening at start-up.
     */
    private val licence = LicenceServer().apply { start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = licence.shutdown()

    /** The README's start command: the app opens on the login screen; its screenshot goes to target/. */
    @Test
    fun startsOnTheLoginScreen() {
        rule.awaitText("Masuk dengan akun lisensi Anda")
        val shot = rule.onRoot().captureToImage().asAndroidBitmap()
        // The relative path resolves against the test's working directory. The PNG is written at
        // quality 100, which PNG, being lossless, ignores.
        File("target/screenshot-start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun anEmptyFieldIsRefusedByTheAppAndAFilledFormByTheLicenceServer() {
        // Tapping with both fields empty must show the app's own required-field message.
        rule.onNodeWithText("Masuk").performClick()
        rule.awaitText("Akun/email dan password wajib diisi.")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("trader@astro.test")
        fields[1].performTextInput("rahasia")
        // The first node reading Masuk is taken in case more than one matches.
        rule.onAllNodesWithText("Masuk")[0].performClick()
        rule.awaitText("Login ditolak")
    }
}
