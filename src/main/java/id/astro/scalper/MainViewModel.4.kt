package id.astro.scalper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.scalper.data.AppUiState
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.CTraderDirect
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel : ViewModel() {
    var state by mutableStateOf(AppUiState())
        private set

    private var switchWatchJob: Job? = null
    private val api = AstroApi()
    private val direct = CTraderDirect()

    fun selectBrokerAccount(accountId: String, onDone: ((Boolean) -> Unit)? = null) {
        if (accountId.isBlank()) return
        // Cancelling the previous watch first means only the newest switch keeps waiting on the
        // backend.
        switchWatchJob?.cancel()
        viewModelScope.launch {
            // An account missing from the loaded list is treated as Demo with no login, so the
            // watch then waits for DEMO mode.
            val selected = state.broker.accounts.firstOrNull { it.accountId == accountId }
            val accountType = if (selected?.isLive == true) "Live" else "Demo"
            val accountLogin = selected?.brokerLogin.orEmpty()
            val accountLabelFull = if (accountLogin.isBlank()) accountType else "$accountType • $accountLogin"
            val targetMode = if (selected?.isLive == true) "LIVE" else "DEMO"
            state = state.copy(
                broker = state.broker.copy(switching = true, error = null)
            )

            val payload = JSONObject().apply { put("account_id", accountId) }
            val response = api.postJson("/api/broker/select", payload)
            // A null response (request failed) counts as a failure too; switching is cleared and
            // the account list reloaded so the UI shows the backend's current choice.
            if (response?.optString("status") != "ok") {
                state = state.copy(broker = state.broker.copy(switching = false, error = null))
                loadBrokerAccounts()
                showMessage(response?.optString("message").orEmpty().ifBlank { "Gagal memilih akun broker." })
                onDone?.invoke(false)
                return@launch
            }

            // Reached only after the backend accepted the switch; a rejected switch leaves the
            // direct connection alone.
            direct.close()
            // Figures are zeroed so the old account's equity and positions never appear under the
            // new account's label.
            state = state.copy(
                dashboard = state.dashboard.copy(
                    statusLabel = "Menghubungkan…",
                    equity = 0.0,
                    balance = 0.0,
                    floatingPnl = 0.0,
                    todayPnl = 0.0,
                    initialDeposit = 0.0,
                    totalDeposit = 0.0,
                    totalWithdraw = 0.0,
                    syncing = true,
                    syncLabel = "Menghubungkan ke akun $accountLabelFull…",
                    signalLoading = true,
                    signal = "No Trade",
                    lastTrade = null,
                    positions = emptyList()
                ),
                connectionStatus = "connecting",
                directBid = 0.0,
                directAsk = 0.0,
                broker = state.broker.copy(switching = true, error = null)
            )
            testDirectCtrader()
            // Watches the backend until the selected account is live on the dashboard.
            switchWatchJob = viewModelScope.launch {
                watchBrokerSwitch(accountId, targetMode, onDone)
            }
        }
    }

    /**
     * Only stops waiting and clears the flags; nothing is sent to the backend, so the selection
     * already made stays.
     */
    fun cancelBrokerSwitch() {
        switchWatchJob?.cancel()
        switchWatchJob = null
        state = state.copy(
            broker = state.broker.copy(
                switching = false
            ),
            dashboard = state.dashboard.copy(
                syncing = false,
                syncLabel = ""
            )
        )
    }

    /**
     * Ready means connected, mode matching targetMode case-insensitively, and all four money
     * fields present; a missing "mode" becomes "" and never matches.
     */
    private fun isDashboardReady(status: JSONObject, targetMode: String): Boolean {
        if (!status.optBoolean("connected", false)) return false
        val mode = status.optString("mode", "").uppercase(Locale.US)
        if (mode != targetMode) return false
        return status.has("equity") &&
            status.has("initial_deposit") &&
            status.has("total_deposit") &&
            status.has("total_withdraw")
    }

    fun startBrokerOAuth() {
        if (state.sessionToken.isBlank()) return
        viewModelScope.launch {
            val res = api.postJson("/api/broker/start", JSONObject())
            val url = res?.optString("auth_url").orEmpty()
            // A blank or non-http auth_url is rejected even when status is "ok".
            if (res?.optString("status") != "ok" || !url.startsWith("http")) {
                showMessage(res?.optString("message").orEmpty().ifBlank { "Gagal membuka OAuth cTrader" })
                return@launch
            }
            state = state.copy(ctraderAuthUrl = url)
        }
    }

    fun disconnectBroker(onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            state = state.copy(broker = state.broker.copy(disconnecting = true))
            val response = api.postJson("/api/broker/disconnect", JSONObject())
            // Broker fields are cleared only on success; a failure just drops the disconnecting
            // flag.
            if (response?.optString("status") != "ok") {
                state = state.copy(broker = state.broker.copy(disconnecting = false))
                showMessage(response?.optString("message").orEmpty().ifBlank { "Gagal memutuskan broker." })
                onResult(false)
                return@launch
            }

            state = state.copy(
                profile = state.profile.copy(brokerLinked = false),
                broker = state.broker.copy(
                    connected = false,
                    authorized = false,
                    brokerName = "",
                    accountLogin = "",
                    accountId = "",
                    mode = "",
                    accounts = emptyList(),
                    activeAccountId = "",
                    disconnecting = false
                )
            )
            showMessage("Broker diputuskan. Kembali ke dashboard…")
            // onResult(true) fires only after this 20-second wait and the status reloads.
            delay(20000L)
            loadBrokerStatus()
            refreshStatusOnly()
            onResult(true)
        }
    }

    fun clearCtraderAuthUrl() {
        state = state.copy(ctraderAuthUrl = null)
    }

}
