/*
 * Carries one direction's trade count, net result and win rate, with pf and rr as text.
 */
package id.astro.scalper.ui.screens

internal data class DirectionStat(
    val direction: String,
    val trades: Int,
    val net: Double,
    val winrate: Double,
    val pf: String,
    val rr: String,
)
