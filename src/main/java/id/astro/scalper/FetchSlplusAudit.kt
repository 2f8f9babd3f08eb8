/*
 * Fetches up to 200 slplus audit records for state.evaluation.period, shared with fetchEvaluation.
 */
package id.astro.scalper

import org.json.JSONObject

suspend fun MainViewModel.fetchSlplusAudit(): JSONObject? = api.getObject("/api/slplus-audit?limit=200&period=${state.evaluation.period}")
