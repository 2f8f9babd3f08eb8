package id.astro.scalper

import java.net.URLEncoder

/**
 * The fetched detail is dropped if another strategy opened meanwhile.
 */
suspend fun MainViewModel.loadStrategyDetail(backendKey: String) {
    // Encoding stops spaces, '&' or '=' in the key from corrupting the query.
    val encoded = URLEncoder.encode(backendKey, "UTF-8")
    val detail = api.getObject("/api/strategy/detail?name=$encoded")
    // Only apply the result if the detail view still shows the same strategy
    if (state.strategyDetailFor == backendKey) {
        state = state.copy(strategyDetail = detail)
    }
}
