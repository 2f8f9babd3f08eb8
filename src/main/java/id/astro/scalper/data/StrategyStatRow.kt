package id.astro.scalper.data

/** Journal row per strategy; every figure is already formatted text. */
data class StrategyStatRow(
    val strategy: String,
    val trades: String,
    val net: String,
    val winrate: String,
    val pf: String,
    val rr: String,
    val netPositive: Boolean,
)
