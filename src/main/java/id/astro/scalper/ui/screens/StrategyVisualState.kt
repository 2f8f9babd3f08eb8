/*
 * Pairs a StrategyVisual with its label and the accent, background and border colors used to draw
 * it.
 */
package id.astro.scalper.ui.screens

import androidx.compose.ui.graphics.Color

internal data class StrategyVisualState(
    val visual: StrategyVisual,
    val label: String,
    val accent: Color,
    val background: Color,
    val cardBorder: Color,
)
