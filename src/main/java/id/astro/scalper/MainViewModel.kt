package id.astro.scalper

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import id.astro.scalper.data.AppPrefs
import id.astro.scalper.data.AppUiState
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.BacktestConfig
import id.astro.scalper.data.CTraderDirect
import id.astro.scalper.data.DashboardState
import id.astro.scalper.data.EvalSummary
import id.astro.scalper.data.EvaluationState
import id.astro.scalper.data.JournalMetrics
import id.astro.scalper.data.JournalState
import id.astro.scalper.data.ProfileState
import id.astro.scalper.data.RiskConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONObject

class MainViewModel(
    private val prefs: AppPrefs,
    private val api: AstroApi
) : ViewModel() {
    var state by mutableStateOf(
        AppUiState(
            dashboard = DashboardState(),
            positions = emptyList(),
            journal = JournalState(),
            evaluation = EvaluationState(),
            riskConfig = RiskConfig(),
            strategies = emptyList(),
            backtestConfig = BacktestConfig(),
            profile = ProfileState(
                name = prefs.authName.ifBlank { "User" },
                email = prefs.authEmail,
                licenseKey = prefs.authLicenseKey.ifBlank { "No License" },
                masterLicenseKey = prefs.authLicenseKey,
                expiry = prefs.authExpiry,
                machineId = prefs.deviceId,
                plan = prefs.authPlan,
                role = prefs.authRole,
                isAdmin = prefs.authIsAdmin,
                avatarB64 = prefs.avatarB64
            ),
            fontScale = prefs.fontScale,
            loggedIn = prefs.sessionToken.isNotBlank(),
            serverUrl = prefs.serverUrl,
            sessionToken = prefs.sessionToken,
            deviceId = prefs.deviceId,
            lockscreenEnabled = prefs.lockscreenEnabled,
            lockscreenHasPin = prefs.authPin.isNotBlank()
        )
    )
        /**
         * Only this view model replaces state; the UI reads it as Compose state.
         */
        private set

    private val adminBase = "https://auth-server.example"

    private var runtimeStarted = false
    private var pollJob: Job? = null
    private var statusPolling = false
    private var riskPolling = false
    private var refreshJob: Job? = null
    private var messageJob: Job? = null
    private var actionJob: Job? = null
    private var strategiesPolling = false
    private var wsClient: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    private var closed = false
    private var wsConnected = false
    private var wsReconnectJob: Job? = null
    private var switchWatchJob: Job? = null

    private val direct = CTraderDirect(
        onStatus = { status, message ->
            viewModelScope.launch(Dispatchers.Main) {
                // Only the exact status "connected" counts as live; any other status keeps the
                // previous error message instead of clearing it.
                val connected = status == "connected"
                state = state.copy(
                    ctraderConnected = connected,
                    connectionStatus = if (connected) "Direct cTrader Live ✓" else "Direct: $message",
                    errorMessage = if (connected) null else state.errorMessage
                )
            }
        },
        onQuote = { bid, ask, latency ->
            viewModelScope.launch(Dispatchers.Main) {
                // Spread is the quote gap times 100, e.g. bid 2350.10 and ask 2350.35 give 25
                // points; a crossed quote (ask below bid) is clamped to 0.
                state = state.copy(
                    dashboard = state.dashboard.copy(
                        bid = bid,
                        ask  = ask,
                        spreadPoints = ((ask - bid) * 100.0).coerceAtLeast(0.0),
                        signalReason = "Direct cTrader • Bid $bid / Ask $ask",
                        connected = true
                    )
                )
            }
        },
        onEquity = { _, equity ->
            viewModelScope.launch(Dispatchers.Main) {
                state = state.copy(
                    dashboard = state.dashboard.copy(equity = equity)
                )
            }
        },
        onPositions = { list ->
            viewModelScope.launch(Dispatchers.Main) {
                state = state.copy(
                    directPositions = list,
                    dashboard = state.dashboard.copy(openPositions = list.size)
                )
            }
        },
        onOrders = { list ->
            viewModelScope.launch(Dispatchers.Main) {
                state = state.copy(
                    directPendingOrders = list,
                    dashboard = state.dashboard.copy(pendingOrders = list.size)
                )
            }
        }
    )

    init {
        // Registered before any request is launched, so an unauthorized reply during startup
        // already triggers logout.
        api.setOnUnauthorized {
            onUnauthorized()
        }
        if (state.loggedIn) {
            if (!state.profile.isAdmin) {
                clearSampleData()
            }
            viewModelScope.launch {
                // startRuntime reads prefs.workerPort, so it runs only after
                // discoverWorkerIfNeeded has returned.
                discoverWorkerIfNeeded()
                startRuntime()
            }
        }
    }

    private fun onUnauthorized() {
        viewModelScope.launch {
            logout()
            // Set after logout() for the same reason: the expiry message must survive the logout
            // state change.
            state = state.copy(
                errorMessage = "Sesi berakhir. Silakan login kembali."
            )
        }
    }

    private fun clearSampleData() {
        state = state.copy(
            dashboard = DashboardState(),
            positions = emptyList(),
            journal = JournalState(),
            evaluation = EvaluationState(),
            pendingApprovals = emptyList(),
            ctraderConnected = false
        )
    }

    private fun startRuntime() {
        // Guards against a second start, which would duplicate the polling jobs and the WebSocket.
        if (runtimeStarted) return
        runtimeStarted = true
        // No worker paired yet: show empty placeholders and only check session and cTrader status
        if (!state.profile.isAdmin && prefs.workerPort <= 0) {
            // Every dashboard field is reset so nothing from an earlier session is shown while
            // unpaired.
            state = state.copy(
                dataSource = null,
                dashboard = DashboardState(
                    loaded = true,
                    accountName = "Belum Terhubung",
                    accountMode = "--",
                    serverTime = "--",
                    openPositions = 0,
                    connected = false,
                    eaConnected = false,
                    balance = 0.0,
                    equity = 0.0,
                    margin = 0.0,
                    freeMargin = 0.0,
                    floatingPL = 0.0,
                    todayPL = 0.0,
                    bid = 0.0,
                    ask = 0.0,
                    spreadPoints = 0.0,
                    atr = 0.0,
                    dailyDrawdown = 0.0,
                    maxDrawdown = 0.0,
                    noTrade = true,
                    tradingStatus = "No Trade",
                    lastSignal = "--",
                    signalDirection = "--",
                    signalTime = "--",
                    session = "--",
                    entryPrice = 0.0,
                    stopLoss = 0.0,
                    takeProfit = 0.0,
                    signalReason = "",
                    lastUpdated = null,
                    tradesToday = 0,
                    pendingOrders = 0,
                    recentTrades = emptyList(),
                    marketBias = "--",
                    newsText = "",
                    newsItems = emptyList(),
                    autoTrading = false
                ),
                positions = emptyList(),
                journal = JournalState(
                    JournalMetrics("-", "-", "-", "-", "-", "-"),
                    "$0.00",
                    totalTrades = 0
                ),
                evaluation = EvaluationState(
                    EvalSummary("-", 0, "$0.00", "", 0, 0, 0, "-", "-", "-"),
                    emptyList(),
                    0,
                    0,
                    0,
                    0
                ),
                strategies = emptyList(),
                pendingApprovals = emptyList(),
                ctraderConnected = false
            )
            // Validation and the cTrader check still run without a worker, but polling and the
            // WebSocket do not.
            viewModelScope.launch {
                validateSession()
                refreshCtraderStatus()
            }
            return
        }
        // Admins keep the existing data; everyone else starts from empty state before the first
        // refresh.
        if (!state.profile.isAdmin) {
            clearSampleData()
        }
        // The first refresh runs silently; the polling, countdown and WebSocket are started right
        // after it.
        refreshAll(showToast = false)
        startPolling()
        startCountdown()
        connectWebSocket()
        viewModelScope.launch {
            validateSession()
            refreshCtraderStatus()
        }
    }

    private suspend fun validateSession() {
        if (state.sessionToken.isBlank()) return
        val reqBody = JSONObject().apply {
            put("session_token", state.sessionToken)
            put("device_id", prefs.deviceId)
            put("platform", "android")
        }
        // A null response (for example no network) returns without logging out, so an unreachable
        // auth server never ends the session.
        val json = api.postJson("$adminBase/public/auth/validate", reqBody) ?: return
        val valid = json.optString("status")
        // Only these three statuses end the session; any other status, including a missing one,
        // leaves the user logged in.
        if (valid == "invalid_session" || valid == "device_mismatch" || valid == "inactive") {
            logout()
            // The error is written after logout() so it is applied on top of whatever state logout
            // leaves behind.
            state = state.copy(
                errorMessage = json.optString("message", "Lisensi tidak valid. Silakan login ulang.")
            )
        }
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val prefs = AppPrefs(context)
                return MainViewModel(prefs, AstroApi(prefs)) as T
            }
        }
    }
}
