package id.astro.scalper

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.scalper.data.mapBacktestConfig
import id.astro.scalper.data.mapEvaluation
import id.astro.scalper.data.mapJournal
import id.astro.scalper.data.mapJournalSummary
import id.astro.scalper.data.mapJournalTransactions
import id.astro.scalper.data.mapLogEntries
import id.astro.scalper.data.mapLogs
import id.astro.scalper.data.mapNews
import id.astro.scalper.data.mapRisk
import id.astro.scalper.data.mapStrategies
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel(private val client: ApiClient) : ViewModel() {
    // Starts every data request in parallel, then applies each result to the state in turn.
    private suspend fun loadEverything() {
        // launch returns at once, so loadEverything finishes before any request does; the loads
        // run in viewModelScope.
        viewModelScope.launch {
            val strategies = async { client.get("/strategies") }
            val risk = async { client.get("/risk/status") }
            val logs = async { client.get("/dashboard/logs?limit=50") }
            val news = async { client.get("/dashboard/news?limit=8") }
            val backtest = async { client.get("/backtest/config") }
            val journal = async { client.get("/dashboard/trading-journal?period=today") }
            val journalSummary = async { client.get("/dashboard/trading-journal/summary?period=today") }
            val transactions = async { client.get("/dashboard/trading-journal/transactions") }
            val evaluation = async { client.get("/dashboard/trading-journal/evaluation?period=today") }
            val audit = async { client.get("/dashboard/trading-thinking?period=today") }
            // A null response leaves that part of the state as it was. Results are applied in this
            // fixed order, whatever order the requests finish in.
            strategies.await()?.let {
                state = state.copy(strategies = mapStrategies(it, state.strategies))
            }
            risk.await()?.let { state = state.copy(risk = mapRisk(it, state.risk)) }
            logs.await()?.let {
                val pair = mapLogs(it)
                val dashboard = state.dashboard
                state = state.copy(
                    dashboard = dashboard.copy(logHeader = pair.component1(), logFooter = pair.component2(), logEntries = mapLogEntries(it))
                )
            }
            news.await()?.let { state = state.copy(news = mapNews(it)) }
            backtest.await()?.let { state = state.copy(backtest = mapBacktestConfig(it, state.backtest)) }
            journal.await()?.let {
                state = state.copy(
                    journal = mapJournal(
                        json = it,
                        old = state.journal,
                        period = state.journal.period,
                        periodLabel = state.journal.periodLabel,
                    fallbackCurrency = state.dashboard.currency,
                    )
                )
                // This runs only after a journal response has been stored in state.
                applyDailyEquityCurve()
            }
            // Transactions are added to the journal before the summary is mapped, so
            // mapJournalSummary receives a journal that already holds them.
            transactions.await()?.let {
                state = state.copy(
                    journal = state.journal.copy(transactions = mapJournalTransactions(it))
                )
            }
            journalSummary.await()?.let {
                state = state.copy(
                    journal = mapJournalSummary(it, state.journal, state.dashboard.currency)
                )
            }
            // auditJson may be null here and is passed through as thinking.
            val auditJson = audit.await()
            evaluation.await()?.let {
                state = state.copy(
                    evaluation = mapEvaluation(
                        json = it,
                        summary = journalSummary.await() ?: JSONObject(),
                        thinking = auditJson,
                        old = state.evaluation,
                        period = state.evaluation.period,
                        periodLabel = state.evaluation.periodLabel,
                        fallbackCurrency = state.dashboard.currency,
                    )
                )
            }
        }
    }
}
