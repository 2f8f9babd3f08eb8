/*
 * Fetches recent log entries, with the request capped at eight per call.
 */
package id.astro.scalper

import org.json.JSONObject

suspend fun MainViewModel.fetchLogs(): JSONObject? = api.getObject("/api/logs?limit=8")
