package id.astro.scalper

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.CredBlock
import id.astro.scalper.data.CredentialsState
import kotlinx.coroutines.launch
import org.json.JSONObject

// Excerpt: part 5 of MainViewModel. This part holds the credential handling (loading,
// saving, resetting and detecting the broker account) and the refresh of the cTrader status.
// Members used here but declared in other parts:
//   var state: AppUiState
//   suspend fun refreshCtraderStatus()
//   suspend fun loadBrokerStatus()
//   suspend fun loadBrokerAccounts()
//   fun showMessage(text: String)
//   fun refreshStatusOnly()
class MainViewModel : ViewModel() {
    private val api = AstroApi()

    fun refreshCtraderNow() {
        // Does nothing when logged out. The refreshes run one after another, in this order.
        if (!state.loggedIn) return
        viewModelScope.launch {
            refreshCtraderStatus()
            loadBrokerStatus()
            loadBrokerAccounts()
            refreshStatusOnly()
        }
    }

    /**
     * A null object gives the default block. Missing keys become "" and hasData false.
     */
    private fun parseCredBlock(o: org.json.JSONObject?): CredBlock {
        if (o == null) return CredBlock()
        return CredBlock(
            clientId = o.optString("client_id", ""),
            clientSecret = o.optString("client_secret", ""),
            accessToken = o.optString("access_token", ""),
            refreshToken = o.optString("refresh_token", ""),
            accountId = o.optString("account_id", ""),
            hasData = o.optBoolean("has_data", false),
        )
    }

    fun loadCredentials() {
        // Non-admins never load credentials, and a load already in flight is not started twice.
        // Failure keeps the earlier demo and live blocks and only clears the loading flag.
        if (!state.profile.isAdmin || state.credentials.loading) return
        viewModelScope.launch {
            state = state.copy(credentials = state.credentials.copy(loading = true))
            val data = api.getObject("/api/settings/credentials")
            if (data?.optBoolean("ok", false) == true) {
                // A missing mode falls back to "demo" and is lowercased to match the "demo"/"live"
                // tab values.
                val active = data.optString("active_mode", "demo").lowercase()
                state = state.copy(
                    credentials = CredentialsState(
                        loaded = true,
                        loading = false,
                        activeMode = active,
                        demo = parseCredBlock(data.optJSONObject("demo")),
                        live = parseCredBlock(data.optJSONObject("live")),
                    ),
                    credTab = state.credTab.ifBlank { active },
                )
            } else {
                state = state.copy(credentials = state.credentials.copy(loading = false, message = "Tidak dapat memuat kredensial.", success = false))
            }
        }
    }

    fun setCredTab(tab: String) {
        if (tab == "demo" || tab == "live") {
            // Other values are ignored. Switching tabs always leaves edit mode.
            state = state.copy(credTab = tab, credEditing = false)
        }
    }

    fun setCredEditing(editing: Boolean) {
        state = state.copy(credEditing = editing)
    }

    fun saveCredentials(mode: String, block: CredBlock) {
        if (state.credentials.saving) return
        viewModelScope.launch {
            state = state.copy(credentials = state.credentials.copy(saving = true))
            val body = org.json.JSONObject().apply {
                put("mode", mode)
                put("client_id", block.clientId)
                put("client_secret", block.clientSecret)
                put("access_token", block.accessToken)
                put("refresh_token", block.refreshToken)
                put("account_id", block.accountId)
            }
            val data = api.postJson("/api/settings/save_credentials", body)
            if (data?.optBoolean("ok", false) == true) {
                state = state.copy(
                    credEditing = false,
                    credentials = state.credentials.copy(saving = false, message = data.optString("msg", "Credentials saved."), success = true),
                )
                showMessage(data.optString("msg", "Credentials saved."))
                // Runs after saving is cleared. It is skipped if a load is still in progress.
                loadCredentials()
            } else {
                // The first non-blank of "error" then "detail" wins, else the fixed text. Blank
                // strings count as absent.
                val msg = data?.optString("error")?.ifBlank { null }
                    ?: data?.optString("detail")?.ifBlank { null }
                    ?: "Gagal menyimpan kredensial."
                state = state.copy(credentials = state.credentials.copy(saving = false, message = msg, success = false))
                showMessage(msg)
            }
        }
    }

    /**
     * There is no in-flight flag here, so repeated calls each post. Only the client and access
     * fields are sent.
     */
    fun detectBrokerAccount(mode: String, block: CredBlock, onDetected: ((String) -> Unit)? = null) {
        viewModelScope.launch {
            val body = org.json.JSONObject().apply {
                put("mode", mode)
                put("client_id", block.clientId)
                put("client_secret", block.clientSecret)
                put("access_token", block.accessToken)
            }
            val data = api.postJson("/api/settings/detect_account", body)
            if (data?.optBoolean("ok", false) == true) {
                val accountId = data.optString("account_id", "")
                state = state.copy(
                    credentials = state.credentials.copy(message = data.optString("msg", "Account detected: $accountId"), success = true),
                )
                showMessage(data.optString("msg", "Account detected: $accountId"))
                // Gets "" when the reply has no account_id.
                onDetected?.invoke(accountId)
            } else {
                val msg = data?.optString("error")?.ifBlank { null }
                    ?: "Gagal mendeteksi Account ID."
                state = state.copy(credentials = state.credentials.copy(message = msg, success = false))
                showMessage(msg)
            }
        }
    }

    fun resetCredentials(mode: String) {
        // Sends an empty block, so every field goes out as an empty string through the normal save
        // path and its in-flight guard.
        saveCredentials(mode, CredBlock())
    }
}
