/*
 * Loads journal data for state.journal.period, the same period fetchJournalSummary uses.
 */
package id.astro.scalper

import org.json.JSONObject

suspend fun MainViewModel.fetchJournal(): JSONObject? = api.getObject("/api/journal?period=${state.journal.period}")
