/*
 * Pairs an indicator name with a pass flag and a string value.
 */
package id.astro.scalper.data

data class StrategyIndicator(val name: String, val ok: Boolean, val value: String)
