package id.astro.scalper

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.BrokerAccount
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel : ViewModel() {

    private val api = AstroApi(BuildConfig.BACKEND_URL)

fun loadBroker() {
        if (!state.loggedIn) return
        viewModelScope.launch {
            state = state.copy(broker = state.broker.copy(loading = true))
            // Status and account list are fetched in parallel.
            val statusJob = async { loadBrokerStatus() }
            val accountsJob = async { loadBrokerAccounts() }
            statusJob.await(); accountsJob.await()
            // Loading is cleared only after both requests have finished.
            state = state.copy(broker = state.broker.copy(loading = false))
        }
    }

    suspend fun loadBrokerStatus() {
        // A null response returns early and leaves the previous broker state untouched, unlike a
        // non-"ok" status.
        val res = api.getObject("/api/broker/status") ?: return
        // A non-"ok" status clears both connection flags and sets error, but keeps the remaining
        // broker fields.
        if (res.optString("status") != "ok") {
            state = state.copy(
                broker = state.broker.copy(connected = false, botConnected = false, error = true),
            )
            return
        }
        val connected = res.optBoolean("connected", false)
        if (connected) {
            state = state.copy(
                broker = state.broker.copy(
                    connected = true,
                    botConnected = false,
                    error = false,
                    connectedBroker = res.optString("broker", ""),
                    brokerLogin = res.optString("broker_login", ""),
                    isLive = res.optBoolean("is_live", false),
                    accountId = res.optString("account_id", ""),
                    connectedAt = res.optString("connected_at", ""),
                ),
                profile = state.profile.copy(
                    connected = true,
                    accountId = res.optString("account_id", ""),
                    broker = res.optString("broker", ""),
                ),
            )
        } else {
            // With no broker link, the bot's live connection still counts as connected, so both
            // the broker's botConnected flag and profile.connected follow liveConnected.
            val botConnected = state.liveConnected
            state = state.copy(
                broker = state.broker.copy(
                    connected = false,
                    botConnected = botConnected,
                    error = false,
                    connectedBroker = "",
                    brokerLogin = "",
                    accountId = "",
                    connectedAt = "",
                ),
                profile = state.profile.copy(connected = botConnected),
            )
        }
    }

    /**
     * Parses an account leverage given either as a number or as a "1:N"
     * string. Missing, unparseable or non-positive values yield null.
     */
    private fun parseLeverage(raw: Any?): Int? {
        // For example 200 and "1:500" give 200 and 500, while "1:0" and "x" give null.
        return when (raw) {
            is Number -> raw.toInt().takeIf { it > 0 }
            is String -> raw.removePrefix("1:").trim().toIntOrNull()?.takeIf { it > 0 }
            else -> null
        }
    }

    suspend fun loadBrokerAccounts() {
        val res = api.postJson("/api/broker/accounts", JSONObject())
        // On failure only the account list is emptied; activeAccountId keeps its previous value.
        if (res == null || res.optString("status") != "ok") {
            state = state.copy(
                broker = state.broker.copy(accounts = emptyList()),
            )
            return
        }
        val arr = res.optJSONArray("accounts")
        val list = mutableListOf<BrokerAccount>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped.
                val a = arr.optJSONObject(i) ?: continue
                list += BrokerAccount(
                    accountId = a.optString("account_id", ""),
                    login = a.optString("broker_login", a.optString("traderLogin", a.optString("account_id", ""))),
                    isLive = a.optBoolean("is_live", a.optBoolean("isLive", false)),
                    balance = a.takeIf { it.has("balance") && !it.isNull("balance") }?.optDouble("balance"),
                    currency = a.optString("currency", "USD").ifBlank { "USD" },
                    broker = a.optString("broker", ""),
                    leverage = parseLeverage(a.opt("leverage")),
                )
            }
        }
        state = state.copy(
            broker = state.broker.copy(
                accounts = list,
                activeAccountId = res.optString("active_account_id", ""),
            ),
        )
    }

}
