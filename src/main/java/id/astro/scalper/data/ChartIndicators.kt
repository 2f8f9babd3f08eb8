/*
 * Immutable snapshot of chart indicator data: time series of ChartPoint values next to single
 * nullable readings, price levels, allowed sides and settings such as lookback and tpR.
 */
package id.astro.scalper.data

/**
 * Every property has a default, so a no-argument instance is valid, with empty series, null
 * readings and levels, and lookback 0.
 */
data class ChartIndicators(
    val strategy: String = "",
    val emaFast: List<ChartPoint> = emptyList(),
    val emaSlow: List<ChartPoint> = emptyList(),
    val emaMid: List<ChartPoint> = emptyList(),
    val rsi: List<ChartPoint> = emptyList(),
    val vwap: List<ChartPoint> = emptyList(),
    val donchianHigh: List<ChartPoint> = emptyList(),
    val donchianLow: List<ChartPoint> = emptyList(),
    val latestEmaFast: Double? = null,
    val latestEmaSlow: Double? = null,
    val latestEmaMid: Double? = null,
    val latestRsi: Double? = null,
    val latestVwap: Double? = null,
    val breakoutHigh: Double? = null,
    val breakoutLow: Double? = null,
    val swingHigh: Double? = null,
    val swingLow: Double? = null,
    val buyTrigger: Double? = null,
    val sellTrigger: Double? = null,
    val allowedSides: List<String> = emptyList(),
    val lookback: Int = 0,
    val tpR: Double? = null
)
