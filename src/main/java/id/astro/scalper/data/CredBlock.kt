/*
 * Holds one set of client credentials, tokens and an account id; every field defaults to empty,
 * and hasData to false.
 */
package id.astro.scalper.data

data class CredBlock(
    val clientId: String = "",
    val clientSecret: String = "",
    val accessToken: String = "",
    val refreshToken: String = "",
    val accountId: String = "",
    val hasData: Boolean = false
)
