/*
 * An immutable labelled row whose trade figures are all held as ready-made strings.
 */
package id.astro.scalper.data

data class EvalGroupRow(val label: String, val trades: String, val winrate: String,
                        val net: String, val duration: String, val maxDd: String)
