package id.astro.scalper.data

/** Journal row per traded asset; every figure is already formatted text. */
data class AssetStatRow(
    val asset: String,
    val trades: String,
    val net: String,
    val winrate: String,
    val pf: String,
    val netPositive: Boolean,
)
