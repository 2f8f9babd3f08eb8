package id.astro.scalper.data

/** Display-oriented backtest result. */
data class BacktestResultUi(
    val net: String, val trades: String, val winrate: String,
    val pf: String, val maxDd: String, val equity: List<Float>
)
