package id.astro.scalper.data

/**
 * State koneksi broker.
 *
 * Untuk multi-akun: [accounts] + [activeAccountId].
 */
data class BrokerState(
    val loading: Boolean = false,
    val connected: Boolean = false,
    val connectedViaBot: Boolean = false,
    val error: Boolean = false,
    val broker: String = "",
    val brokerLogin: String = "",
    val isLive: Boolean = false,
    val accountId: String = "",
    val connectedAt: String = "",
    val accounts: List<BrokerAccount> = emptyList(),
    val activeAccountId: String = "",
    val selecting: Boolean = false,
    val disconnecting: Boolean = false,
    // null = no error to show.
    val switchError: String? = null
)
