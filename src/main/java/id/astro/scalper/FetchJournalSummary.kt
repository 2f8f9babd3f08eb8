/*
 * Loads the journal summary, keyed by the same state.journal.period as fetchJournal.
 */
package id.astro.scalper

import org.json.JSONObject

suspend fun MainViewModel.fetchJournalSummary(): JSONObject? = api.getObject("/api/journal/summary?period=${state.journal.period}")
