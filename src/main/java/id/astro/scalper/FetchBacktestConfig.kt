/*
 * Fetches the backtest configuration as a JSON object through the view model's api.
 */
package id.astro.scalper

import org.json.JSONObject

suspend fun MainViewModel.fetchBacktestConfig(): JSONObject? = api.getObject("/api/backtest/config")
