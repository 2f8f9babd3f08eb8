package id.astro.scalper.data

/** Full screen state. */
data class CredentialsState(
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val activeMode: String = "demo",        // "demo" | "live"
    val demo: CredBlock = CredBlock(),
    val live: CredBlock = CredBlock(),
    val saving: Boolean = false,
    val statusMessage: String? = null,
    val statusOk: Boolean = true
)
