/*
 * Immutable evaluation figures for display: counts stay Ints, the other metrics arrive
 * preformatted as strings, and netNegative carries the sign apart from net.
 */
package id.astro.scalper.data

data class EvalSummary(
    val name: String = "-",
    val rank: Int = 0,
    val net: String = "$0.00",
    val totalProfitPct: String = "",
    val totalTrades: Int = 0,
    val wins: Int = 0,
    val losses: Int = 0,
    val winrate: String = "0%",
    val pf: String = "-",
    val rr: String = "-",
    val netNegative: Boolean = false,
)
