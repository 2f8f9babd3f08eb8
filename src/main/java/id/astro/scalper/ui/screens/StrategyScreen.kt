/*
 * Shows the strategy-and-risk screen: a header, a three-way tab bar and the body of the selected
 * tab. Its only state is the selected tab index. Every list, config and backtest status arrives as
 * a parameter, and every edit leaves through a callback, so the caller stores settings and runs
 * backtests.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.astro.scalper.data.BacktestConfig
import id.astro.scalper.data.BacktestResultUi
import id.astro.scalper.data.NewsItem
import id.astro.scalper.data.RiskConfig
import id.astro.scalper.data.StrategyItem
import id.astro.scalper.ui.components.PageHeader
import id.astro.scalper.ui.components.SegmentedTabs

@Composable
fun StrategyScreen(
    strategies: List<StrategyItem>,
    risk: RiskConfig,
    currency: String = "USD",
    news: List<NewsItem>,
    backtest: BacktestConfig,
    backtestRunning: Boolean,
    backtestResult: BacktestResultUi?,
    backtestError: String?,
    onToggleStrategy: (String) -> Unit,
    onSaveRisk: (RiskConfig) -> Unit,
    onToggleNews: (Boolean) -> Unit,
    onRunBacktest: (BacktestConfig) -> Unit,
    modifier: Modifier = Modifier,
) {
    // "Manajemen Risiko" = risk management, "Strategi" = strategy, "Backtest" = backtest.
    val tabs = listOf("Manajemen Risiko", "Strategi", "Backtest")
    // Index into tabs, starting on the risk tab. Plain remember keeps it only while the screen
    // stays in composition, so returning later starts again at 0.
    var tab by remember { mutableIntStateOf(0) }
    Column(modifier.fillMaxSize().padding(start = 11.dp, end = 14.dp)) {
        PageHeader("Strategy & Risk", "Automated Scalping-Trading Robot")
        Spacer(Modifier.height(11.dp))
        // Tapping a tab passes its index to the lambda, which writes tab and recomposes the body
        // below.
        SegmentedTabs(tabs, tab, { tab = it }, height = 39.dp, fontSp = 11.4f)
        Spacer(Modifier.height(8.dp))
        // The Risk tab lays itself out; the other tabs share one scrolling column.
        if (tab == 0) {
            RiskTab(
                risk, currency, news, onSaveRisk, onToggleNews,
                Modifier.weight(1f).fillMaxWidth().padding(bottom = 18.dp),
            )
        } else {
            // weight(1f) limits this column to the height left under the header and tabs, which
            // gives verticalScroll a bounded area to scroll within.
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Any index other than 1 shows the backtest tab; with three tabs, that is only
                // index 2.
                when (tab) {
                    1 -> StrategyListTab(strategies, onToggleStrategy)
                    else -> BacktestTab(
                        strategies, currency, backtest, backtestRunning,
                        backtestResult, backtestError, onRunBacktest,
                    )
                }
                Spacer(Modifier.height(18.dp))
            }
        }
    }
}
