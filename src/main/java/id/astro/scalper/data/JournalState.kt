/*
 * Bundles what one journal view shows: summary metrics, formatted equity, the equity curve,
 * strategy and asset breakdowns, trades, transactions and the selected period.
 */
package id.astro.scalper.data

/**
 * Every field has a default, so JournalState() yields an empty state for the "today" period with
 * zero entries.
 */
data class JournalState(
    val metrics: JournalMetrics = JournalMetrics(),
    val equityLabel: String = "$0.00",
    val currency: String = "USD",
    val equityCurve: List<Float> = emptyList(),
    val strategyStats: List<StrategyStatRow> = emptyList(),
    val assetStats: List<AssetStatRow> = emptyList(),
    val trades: List<JournalTrade> = emptyList(),
    val transactions: List<JournalTransaction> = emptyList(),
    val period: String = "today",
    val periodLabel: String = "Hari Ini",
    val entryCount: Int = 0,
)
