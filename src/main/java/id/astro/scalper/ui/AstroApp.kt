/*
 * Wraps AstroAppContent in AstroTheme so all app content composes inside that theme.
 */
package id.astro.scalper.ui

import androidx.compose.runtime.Composable
import id.astro.scalper.ui.theme.AstroTheme

/** Akar UI app. */
@Composable
fun AstroApp() {
    AstroTheme {
        AstroAppContent()
    }
}
