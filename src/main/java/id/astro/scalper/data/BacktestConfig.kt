/*
 * Bundles backtest settings, each with a default and kept as text, plus an ordered list of
 * name-value parameters.
 */
package id.astro.scalper.data

/**
 * Lot uses a comma decimal ("0,01") and leverage a ratio ("1:500").
 */
data class BacktestConfig(
    val strategy: String = "Aries", val symbol: String = "XAUUSD", val candles: String = "500",
    val deposit: String = "200", val lot: String = "0,01", val spread: String = "30",
    val commission: String = "7", val slippage: String = "5",
    val leverage: String = "1:500", val model: String = "1-min OHLC",
    val params: List<Pair<String, String>> = listOf("LOGIC" to "AUTO", "LOOKBACK" to "220")
)
