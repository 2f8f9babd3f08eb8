package id.astro.scalper.data

/**
 * Broker connection credentials for direct cTrader Open API.
 */
data class CTraderCredentials(
    val clientId: String,
    val clientSecret: String,
    val accessToken: String,
    val accountId: Long,
    // Fallback kalau caller tidak set host.
    val host: String = "live.ctraderapi.com"
)
