/*
 * Requests journal transactions for whatever journal period the state holds at call time.
 */
package id.astro.scalper

import org.json.JSONObject

internal suspend fun MainViewModel.fetchTransactions(): JSONObject? =
    api.getObject("/api/journal/transactions?period=${state.journal.period}")
