package id.astro.scalper.ui

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import id.astro.scalper.LoggedIn
import id.astro.scalper.MainActivity
import id.astro.scalper.awaitText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule(order = 0)
    val bot = LoggedIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun storedSessionOpensOnTheDashboardAndTheTabsSwitch() {
        rule.awaitText("ASTRo Scalper")
        rule.onNodeWithText("Jurnal").performClick()
        rule.awaitText("Automated Scalping")
    }
}
