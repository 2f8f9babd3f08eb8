/*
 * Requests the JSON object at the API strategy path; the result may be null.
 */
package id.astro.scalper

import org.json.JSONObject

internal suspend fun MainViewModel.fetchRisk(): JSONObject? = api.getObject("/api/strategy")
