/*
 * Describes one menu item: its title, subtitle, icon text and background color.
 */
package id.astro.scalper.ui.screens

import androidx.compose.ui.graphics.Color

internal data class MenuEntry(
    val title: String,
    val subtitle: String,
    val icon: String,
    val bg: Color,
)
