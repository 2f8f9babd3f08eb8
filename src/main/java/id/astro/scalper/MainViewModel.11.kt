package id.astro.scalper

import androidx.lifecycle.ViewModel
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.mapEvaluation
import id.astro.scalper.data.mapJournal
import id.astro.scalper.data.mapJournalSummary
import id.astro.scalper.data.mapJournalTransactions
import id.astro.scalper.data.mapLogEntries
import id.astro.scalper.data.mapLogs
import id.astro.scalper.data.mapRisk
import id.astro.scalper.data.mapStrategies
import org.json.JSONObject

class MainViewModel : ViewModel() {
    internal val api = AstroApi()

    private var strategiesPolling = false

    private var riskPolling = false

    internal suspend fun loadJournalAndEvaluation(period: String, reason: String) {
        val journalJson = api.getObject("/api/journal?period=$period")
        val summaryJson = api.getObject("/api/journal/summary?period=$period")
        val evaluationJson = api.getObject("/api/journal/evaluation?period=$period")
        val slPlusAuditJson = api.getObject("/api/slplus-audit?limit=200&period=$period")

        journalJson?.let { b ->
            state = state.copy(journal = mapJournal(b, state.journal, period, reason, state.dashboard.currency))
            // This must follow the journal update, because it reads the equity curve just stored
            // in the journal.
            applyDailyEquityCurve()
        }

        // The SL+ transaction history is fetched after the journal has been applied.
        api.getObject("/api/journal/transactions?period=$period")?.let { b ->
            state = state.copy(journal = state.journal.copy(
                slPlusTransactions = mapJournalTransactions(b),
            ))
        }
        // The summary is merged into the journal built above, so it has to run after mapJournal.
        summaryJson?.let { b ->
            state = state.copy(journal = mapJournalSummary(b, state.journal, state.dashboard.currency))
        }
        val effectiveSl = slPlusAuditJson
        evaluationJson?.let { b ->
            state = state.copy(evaluation = mapEvaluation(b, summaryJson ?: JSONObject(), effectiveSl, state.evaluation, period, reason, state.dashboard.currency))
        }
    }

    /**
     * Uses the journal's equity curve for the dashboard, appending the current equity
     * unless the curve already ends at it, and keeps the last 120 points.
     */
    internal fun applyDailyEquityCurve() {
        val daily = state.journal.equityCurve
        // With fewer than two points, the dashboard keeps its previous curve.
        if (daily.size < 2) return
        val currentEquity = state.dashboard.equity.toFloat()
        // Example: a curve ending at 1000.00 with current equity 1000.005 is kept as is, while
        // equity 1001.00 is appended as a new point.
        val finalCurve = if (kotlin.math.abs(daily.last() - currentEquity) < 0.01f) daily else daily + currentEquity
        state = state.copy(dashboard = state.dashboard.copy(
            equityCurve = finalCurve.takeLast(120),
        ))
    }

    internal suspend fun loadStrategiesOnly() {
        // A call made while a fetch is in flight returns at once without fetching. The finally
        // block clears the flag even if the request throws.
        if (strategiesPolling) return
        strategiesPolling = true
        try {
            api.getObject("/api/strategies")?.let { b ->
                state = state.copy(strategies = mapStrategies(b, state.strategies))
            }
        } finally {
            strategiesPolling = false
        }
    }

    internal suspend fun loadRiskOnly() {
        if (riskPolling) return
        riskPolling = true
        try {
            api.getObject("/api/strategy")?.let { body ->
                state = state.copy(risk = mapRisk(body, state.risk))
            }
        } finally {
            riskPolling = false
        }
    }

    private suspend fun loadTransactionsOnly() {
        // This uses the period of the last loaded journal.
        api.getObject("/api/journal/transactions?period=${state.journal.period}")?.let { b ->
            state = state.copy(journal = state.journal.copy(
                slPlusTransactions = mapJournalTransactions(b),
            ))
        }
    }

    private suspend fun loadLogsOnly() {
        val body = api.getObject("/api/logs?limit=8") ?: return
        val (id, text) = mapLogs(body)
        val entries = mapLogEntries(body)
        // An empty read keeps the previously loaded log entries.
        state = state.copy(dashboard = state.dashboard.copy(
            logId = id,
            logText = text,
            logEntries = entries.ifEmpty { state.dashboard.logEntries },
        ))
    }
}
