/*
 * Requests the journal evaluation for the period currently held in state.evaluation.
 */
package id.astro.scalper

import org.json.JSONObject

suspend fun MainViewModel.fetchEvaluation(): JSONObject? = api.getObject("/api/journal/evaluation?period=${state.evaluation.period}")
