/*
 * Exposes one shared, lazily initialized set of empty lists, default screen states and default
 * configs.
 */
package id.astro.scalper.data

object SampleData {
    // Empty defaults until real data is available.
    val strategies = emptyList<StrategyItem>()
    val dashboard = DashboardState()
    val journal = JournalState()
    val tsRows = emptyList<TsAuditRow>()
    val evaluation = EvaluationState()
    val news = emptyList<NewsItem>()
    /**
     * Its numeric limits stay strings, and lot size and guard break use decimal commas.
     */
    val risk = RiskConfig()
    val backtest = BacktestConfig()
    val profile = ProfileState()
}
