/*
 * Requests the JSON object at the API news path; the result may be null.
 */
package id.astro.scalper

import org.json.JSONObject

internal suspend fun MainViewModel.fetchNews(): JSONObject? = api.getObject("/api/news")
