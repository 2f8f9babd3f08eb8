package id.astro.scalper.data

/**
 * Logged-in user, licence and broker link as shown in Settings. Every field has a default, so
 * ProfileState() is the logged-out profile.
 */
data class ProfileState(
    val name: String = "",
    val email: String = "",
    val licenseKey: String = "",
    val accountType: String = "LIVE",
    val accountMode: String = "Live",
    val masterLicenseKey: String = "",
    val expiry: String = "",
    val machineId: String = "",
    val plan: String = "",
    val role: String? = null,
    val isAdmin: Boolean = false,
    val avatarB64: String = "",
    val license: String = "",
    val connected: Boolean = false,
    val accountId: String = "",
    val broker: String = "",
    val brokerLinked: Boolean = false,
)
