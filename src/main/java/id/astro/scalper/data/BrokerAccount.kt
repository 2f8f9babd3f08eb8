/*
 * Broker account record whose balance and leverage default to null and isLive to false.
 */
package id.astro.scalper.data

data class BrokerAccount(
    val accountId: String = "", val brokerLogin: String = "", val isLive: Boolean = false,
    val balance: Double? = null, val currency: String = "USD", val broker: String = "",
    val leverage: Int? = null
)
