/*
 * Requests the JSON object at the API strategies path; the result may be null.
 */
package id.astro.scalper

import org.json.JSONObject

internal suspend fun MainViewModel.fetchStrategies(): JSONObject? = api.getObject("/api/strategies")
