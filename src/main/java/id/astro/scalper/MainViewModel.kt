/*
 * Holds the app's whole UI state as one Compose-observed AppUiState and drives it from a license
 * server, a trading backend reached through AstroApi, a WebSocket stream and a direct cTrader
 * connection. A login, or a session token already stored in prefs, starts the runtime: worker
 * discovery, a full refresh, a polling loop, a one-second countdown and the WebSocket. Logout and
 * onCleared tear this down behind the closed flag. Most actions launch a coroutine in
 * viewModelScope, call an endpoint, map the JSON with the data package's map functions and replace
 * state with an updated copy. In-flight flags and stored Job references keep overlapping loads,
 * reconnects and message timers from piling up, and callbacks from the socket and CTraderDirect
 * are moved back into viewModelScope before they touch state.
 */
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
import id.astro.scalper.data.AstroDns
import id.astro.scalper.data.BacktestConfig
import id.astro.scalper.data.BrokerAccount
import id.astro.scalper.data.CTraderCredentials
import id.astro.scalper.data.CTraderDirect
import id.astro.scalper.data.ChartIndicators
import id.astro.scalper.data.CredBlock
import id.astro.scalper.data.CredentialsState
import id.astro.scalper.data.DashboardState
import id.astro.scalper.data.EvalSummary
import id.astro.scalper.data.EvaluationState
import id.astro.scalper.data.JournalMetrics
import id.astro.scalper.data.JournalState
import id.astro.scalper.data.NavTab
import id.astro.scalper.data.ProfileState
import id.astro.scalper.data.RiskConfig
import id.astro.scalper.data.mapBacktestConfig
import id.astro.scalper.data.mapCandles
import id.astro.scalper.data.mapChartIndicators
import id.astro.scalper.data.mapChartMarkers
import id.astro.scalper.data.mapEvaluation
import id.astro.scalper.data.mapJournal
import id.astro.scalper.data.mapJournalSummary
import id.astro.scalper.data.mapJournalTransactions
import id.astro.scalper.data.mapLogEntries
import id.astro.scalper.data.mapLogs
import id.astro.scalper.data.mapNews
import id.astro.scalper.data.mapRisk
import id.astro.scalper.data.mapStatus
import id.astro.scalper.data.mapStrategies
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The factory below constructs this view model with its own AppPrefs and an AstroApi built on
 * them. The prefs supply the initial state and persist auth data, the worker port and settings,
 * while api performs the HTTP requests made here.
 */
class MainViewModel(
    private val prefs: AppPrefs,
    internal val api: AstroApi
) : ViewModel() {
    /**
     * The initial state is built straight from prefs. A non-blank stored session token counts as
     * logged in, a blank name or license key falls back to a display placeholder, and hasPin
     * reflects whether a PIN is stored.
     */
    var state by mutableStateOf(
        AppUiState(
            dashboard = DashboardState(),
            journal = JournalState(),
            evaluation = EvaluationState(),
            risk = RiskConfig(),
            strategies = emptyList(),
            backtest = BacktestConfig(),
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
            hasPin = prefs.authPin.isNotBlank()
        )
    )
        /**
         * Only this view model and its helpers in this package replace state; the UI reads it as
         * Compose state.
         */
        internal set

    /**
     * Trailing slashes are trimmed so that paths built as "$adminBase/public/..." have exactly one
     * separator. The auth and cTrader endpoints are built on this base, while other calls pass
     * relative paths to api.
     */
    private val adminBase = BuildConfig.ADMIN_BASE_URL.trimEnd('/')

    /**
     * Guards startRuntime so that polling, the countdown and the socket start only once per login;
     * logout resets it.
     */
    private var runtimeStarted = false
    /**
     * The endless poll loop from startPolling; logout and onCleared cancel it.
     */
    private var pollJob: Job? = null
    /**
     * statusPolling, riskPolling and strategiesPolling are in-flight flags. The matching load
     * returns at once while an earlier run has not reached its finally block, so the poll loop and
     * socket events do not stack duplicate requests.
     */
    private var statusPolling = false
    private var riskPolling = false
    /**
     * Kept so that refreshAll can skip while an earlier refresh is still active.
     */
    private var refreshJob: Job? = null
    /**
     * The timer that clears the current toast; each showMessage replaces it.
     */
    private var messageJob: Job? = null
    /**
     * Holds the most recent bot, trade, strategy or risk action. onCleared cancels it; each new
     * action overwrites the reference without cancelling the previous one.
     */
    private var actionJob: Job? = null
    private var strategiesPolling = false
    /**
     * Built on the first connect and reused for every reconnect; onCleared shuts its dispatcher
     * down.
     */
    private var wsClient: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    /**
     * Set by logout and onCleared. Every reconnect path checks it, so a closing socket cannot
     * reopen the stream after the session ends.
     */
    private var closed = false
    /**
     * True between onOpen and a failure or close. It stretches the poll interval and stops a
     * pending reconnect from dialing again.
     */
    private var wsConnected = false
    /**
     * The pending delayed reconnect; a newer schedule, logout or onCleared cancels it.
     */
    private var wsReconnectJob: Job? = null
    /**
     * Watches a broker account switch until it completes; a new selection or cancelBrokerSwitch
     * cancels it.
     */
    private var switchWatchJob: Job? = null
    /**
     * The one-second candle and cooldown ticker; logout cancels it.
     */
    private var countdownJob: Job? = null

    /**
     * Each callback from the direct cTrader connection is relaunched on Dispatchers.Main before
     * the matching apply function updates state, so those updates do not run on the callback's own
     * thread. The account callback's first argument is ignored, and only equity is applied.
     */
    internal val direct = CTraderDirect(
        onState = { status, message ->
            viewModelScope.launch(Dispatchers.Main) { applyDirectStatus(this@MainViewModel, status, message) }
        },
        onQuote = { bid, ask, latency ->
            viewModelScope.launch(Dispatchers.Main) { applyDirectQuote(this@MainViewModel, bid, ask, latency) }
        },
        onAccount = { _, equity ->
            viewModelScope.launch(Dispatchers.Main) { applyDirectEquity(this@MainViewModel, equity) }
        },
        onPositions = { list ->
            viewModelScope.launch(Dispatchers.Main) { applyDirectPositions(this@MainViewModel, list) }
        },
        onCandles = { list ->
            viewModelScope.launch(Dispatchers.Main) { applyDirectCandles(this@MainViewModel, list) }
        }
    )

    init {
        // Any unauthorized response that api reports triggers a logout with a session-expired
        // message.
        api.onUnauthorized = {
            onUnauthorized()
        }
        // A stored session resumes without a login call. Non-admin users start from empty
        // dashboard data, and the worker port is resolved before startRuntime runs, because
        // startRuntime branches on prefs.workerPort.
        if (state.loggedIn) {
            if (!state.profile.isAdmin) {
                clearSampleData()
            }
            viewModelScope.launch {
                discoverWorkerIfNeeded()
                startRuntime()
            }
        }
    }

    /**
     * logout runs first and resets state, and only then is authError set, so the message survives
     * on the login screen.
     */
    private fun onUnauthorized() {
        viewModelScope.launch {
            logout()
            state = state.copy(
                authError = "Sesi berakhir. Silakan login kembali."
            )
        }
    }

    /**
     * Resets the dashboard, journal and evaluation to their defaults so that nothing loaded before
     * login stays on screen for non-admin users.
     */
    private fun clearSampleData() {
        state = state.copy(
            dashboard = DashboardState(),
            journal = JournalState(),
            evaluation = EvaluationState()
        )
    }

    /**
     * Starts the live data machinery once per login. Non-admin users without a worker port get
     * placeholder state plus the session and cTrader checks only. Everyone else gets a full
     * refresh, the poll loop, the countdown and the WebSocket, followed by the same checks.
     */
    private fun startRuntime() {
        if (runtimeStarted) return
        runtimeStarted = true
        // Cleared so the socket may reconnect after an earlier logout set it.
        closed = false
        // No worker paired yet: show empty placeholders and only check session and cTrader status
        if (!state.profile.isAdmin && prefs.workerPort <= 0) {
            // Every figure is zeroed and every label dashed, so the UI shows an unconnected
            // dashboard rather than stale numbers. runtimeStarted stays true, so startRuntime will
            // not run again until logout resets it.
            state = state.copy(
                dashboard = DashboardState(
                    connectionLabel = "Belum Terhubung",
                    accountMode = "--",
                    brokerTime = "--",
                    serverOnline = false,
                    equity = 0.0,
                    tradePnl = 0.0,
                    dailyProfit = 0.0,
                    bid = 0.0,
                    ask = 0.0,
                    noTrade = true,
                    tradeSide = "No Trade",
                    entryPrice = 0.0,
                    slPrice = 0.0,
                    tpPrice = 0.0,
                    lastUpdate = "",
                    botRunning = false
                ),
                journal = JournalState(
                    JournalMetrics("-", "-", "-", "-", "-", "-"),
                    "$0.00",
                    entryCount = 0
                ),
                evaluation = EvaluationState(
                    EvalSummary("-", 0, "$0.00", "", 0, 0, 0, "-", "-", "-"),
                    emptyList(),
                    0,
                    0,
                    0,
                    0
                ),
                strategies = emptyList()
            )
            viewModelScope.launch {
                validateSession()
                refreshCtraderStatus()
            }
            // Returns before polling, the countdown and the socket are started.
            return
        }
        if (!state.profile.isAdmin) {
            clearSampleData()
        }
        // The first full load runs alongside the poll loop, whose first tick comes only after its
        // initial delay.
        refreshAll(showToast = false)
        startPolling()
        startCountdown()
        connectWebSocket()
        viewModelScope.launch {
            validateSession()
            refreshCtraderStatus()
        }
    }

    /**
     * Asks the license server whether the stored session is still valid for this device. A null
     * response, such as a network failure, keeps the session. Only the three listed statuses log
     * out, showing the server's message or a default.
     */
    private suspend fun validateSession() {
        if (state.sessionToken.isBlank()) return
        val reqBody = JSONObject().apply {
            put("session_token", state.sessionToken)
            put("device_id", prefs.deviceId)
            put("platform", "android")
        }
        val json = api.postJson("$adminBase/public/auth/validate", reqBody) ?: return
        val valid = json.optString("status")
        if (valid == "invalid_session" || valid == "device_mismatch" || valid == "inactive") {
            logout()
            state = state.copy(
                authError = json.optString("message", "Lisensi tidak valid. Silakan login ulang.")
            )
        }
    }

    fun login(account: String, password: String) {
        // Ignores taps while a login is in flight and rejects blank fields before any request is
        // sent.
        if (state.authLoading) return
        if (account.isBlank() || password.isBlank()) {
            state = state.copy(authError = "Akun/email dan password wajib diisi.")
            return
        }
        state = state.copy(authLoading = true, authError = null)
        viewModelScope.launch {
            val payload = JSONObject().apply {
                put("account", account.trim())
                put("password", password)
                put("device_id", prefs.deviceId)
                put("platform", "android")
            }
            val res = api.postJson("$adminBase/public/auth/login", payload)
            // A null result means the server could not be reached; a non-ok status shows the
            // server's own message or a default.
            if (res == null) {
                state = state.copy(authLoading = false, authError = "Tidak dapat menghubungi server lisensi.")
                return@launch
            }
            if (res.optString("status") != "ok") {
                state = state.copy(authLoading = false, authError = res.optString("message", "Login gagal."))
                return@launch
            }
            val user = res.optJSONObject("user")
            val lic  = res.optJSONObject("license")
            // Every auth field is persisted before state changes, so a restart resumes with the
            // same session. A missing user or license object stores empty strings.
            prefs.sessionToken    = res.optString("session_token")
            prefs.authAccount     = account.trim()
            prefs.authName        = user?.optString("full_name") ?: ""
            prefs.authEmail       = user?.optString("email") ?: ""
            prefs.authLicenseKey  = lic?.optString("key") ?: ""
            prefs.authPlan        = lic?.optString("plan") ?: ""
            prefs.authExpiry      = lic?.optString("expired_at") ?: ""
            prefs.authRole        = user?.optString("role", "user") ?: "user"
            // An is_admin value from the server wins; without one, a plan named Administrator, in
            // any letter case, counts as admin.
            prefs.authIsAdmin     = user?.optBoolean("is_admin", prefs.authPlan.equals("Administrator", true)) ?: prefs.authPlan.equals("Administrator", true)
            // A worker_port of 0 means no worker yet, which makes discoverWorkerIfNeeded search
            // for one.
            prefs.workerPort      = user?.optInt("worker_port", 0) ?: 0
            // The profile is rebuilt from the stored values rather than copied, so any field not
            // passed here returns to its ProfileState default.
            state = state.copy(
                authLoading = false, loggedIn = true, authError = null,
                sessionToken = prefs.sessionToken, deviceId = prefs.deviceId,
                profile = ProfileState(
                    name = prefs.authName.ifBlank { "User" }, email = prefs.authEmail,
                    prefs.authLicenseKey, "LIVE", "Live", prefs.authLicenseKey,
                    prefs.authExpiry, prefs.deviceId, prefs.authPlan,
                    user?.optString("role", "user") ?: "user",
                    isAdmin = user?.optBoolean("is_admin", prefs.authPlan.equals("Administrator", true)) ?: prefs.authPlan.equals("Administrator", true),
                    avatarB64 = prefs.avatarB64
                )
            )
            // Order matters: the worker port must be known before startRuntime chooses between
            // placeholder mode and full polling, and the avatar sync needs loggedIn to be true
            // already.
            if (!state.profile.isAdmin) clearSampleData()
            discoverWorkerIfNeeded()
            startRuntime()
            fetchServerAvatar()
        }
    }

    // ── Universal Worker Discovery ──────────────────────────────────────────
    // Untuk Admin/Administrator: tidak diperlukan.
    private suspend fun discoverWorkerIfNeeded(): Int {
        // Returns the worker port to use, or 0. Admins need none, a stored port is reused, and no
        // search runs without a session token.
        if (state.profile.isAdmin) return 0
        if (prefs.workerPort > 0) return prefs.workerPort  // sudah ada, tidak perlu cari ulang
        if (state.sessionToken.isBlank()) return 0
        // The search runs on the IO dispatcher and gives up after 20 seconds. A timeout becomes 0,
        // and only a positive port is saved to prefs.
        val found = withTimeoutOrNull(20_000L) {
            withContext(Dispatchers.IO) {
                discoverWorkerPort()
            }
        } ?: 0
        if (found > 0) prefs.workerPort = found
        return found
    }

    internal suspend fun refreshCtraderStatus() {
        // Updates the profile's connection fields from the license server's cTrader status. A null
        // or non-ok response leaves the profile unchanged.
        if (state.sessionToken.isBlank()) return
        val res = api.postJson("$adminBase/public/ctrader/status", JSONObject().apply {
            put("session_token", state.sessionToken); put("platform", "android")
        }) ?: return
        if (res.optString("status") != "ok") return
        val connected = res.optBoolean("connected", false)
        state = state.copy(profile = state.profile.copy(
            connected = connected,
            accountId = res.optString("account_id", ""),
            broker    = res.optString("broker", "")
        ))
        // Uji jalur langsung dari HP ke cTrader begitu tersambung, kecuali
        // jalur sedang connecting/live.
        if (connected && state.directStatus != "live" && state.directStatus != "connecting") {
            testDirectCtrader()
        }
    }

    fun loadBroker() {
        // The loading flag stays true until both parallel tasks have finished, whichever ends
        // last.
        if (!state.loggedIn) return
        viewModelScope.launch {
            state = state.copy(broker = state.broker.copy(loading = true))
            // Status and account list are fetched in parallel.
            val statusJob = async { loadBrokerStatusTask() }
            val accountsJob = async { loadBrokerAccountsTask() }
            statusJob.await(); accountsJob.await()
            state = state.copy(broker = state.broker.copy(loading = false))
        }
    }

    suspend fun loadBrokerStatus() {
        // A null response changes nothing, while a non-ok status marks the broker as in error.
        // When the broker is disconnected, it still counts as connected through the bot if
        // liveConnected is set, and the profile mirrors that flag.
        val res = api.getObject("/api/broker/status") ?: return
        if (res.optString("status") != "ok") {
            state = state.copy(
                broker = state.broker.copy(connected = false, connectedViaBot = false, error = true),
            )
            return
        }
        val connected = res.optBoolean("connected", false)
        if (connected) {
            state = state.copy(
                broker = state.broker.copy(
                    connected = true,
                    connectedViaBot = false,
                    error = false,
                    broker = res.optString("broker", ""),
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
            val botConnected = state.liveConnected
            state = state.copy(
                broker = state.broker.copy(
                    connected = false,
                    connectedViaBot = botConnected,
                    error = false,
                    broker = "",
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
        // Examples: 500 or "1:500" give 500; "1:abc", 0 or -1 give null; a Double of 2.7 becomes
        // 2.
        return when (raw) {
            is Number -> raw.toInt().takeIf { it > 0 }
            is String -> raw.removePrefix("1:").trim().toIntOrNull()?.takeIf { it > 0 }
            else -> null
        }
    }

    suspend fun loadBrokerAccounts() {
        // A failed or non-ok call empties the account list. Otherwise the list is rebuilt from
        // scratch together with the active account id.
        val res = api.postJson("/api/broker/accounts", JSONObject())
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
                // The login falls back from broker_login to traderLogin to account_id. balance is
                // null when the key is absent or JSON null, and a blank currency becomes USD.
                list += BrokerAccount(
                    accountId = a.optString("account_id", ""),
                    brokerLogin = a.optString("broker_login", a.optString("traderLogin", a.optString("account_id", ""))),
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

    /**
     * Switches the backend's active broker account, then resets the live figures and reconnects
     * the direct feed while a watcher waits for the dashboard to reach the new account.
     */
    fun selectBrokerAccount(accountId: String, onDone: ((Boolean) -> Unit)? = null) {
        if (accountId.isBlank()) return
        // Any earlier switch watcher stops first, so only one waits at a time.
        switchWatchJob?.cancel()
        viewModelScope.launch {
            val selected = state.broker.accounts.firstOrNull { it.accountId == accountId }
            // Labels come from the cached account list, and an id missing from it is treated as
            // Demo with no login. For example, a live account with login 123 shows "Live • 123".
            val accountType = if (selected?.isLive == true) "Live" else "Demo"
            val accountLogin = selected?.brokerLogin.orEmpty()
            val accountLabelFull = if (accountLogin.isBlank()) accountType else "$accountType • $accountLogin"
            val targetMode = if (selected?.isLive == true) "LIVE" else "DEMO"
            state = state.copy(
                broker = state.broker.copy(selecting = true, switchError = null)
            )

            val payload = JSONObject().apply { put("account_id", accountId) }
            val response = api.postJson("/api/broker/select", payload)
            // On failure the account list is reloaded to resync and onDone receives false.
            if (response?.optString("status") != "ok") {
                state = state.copy(broker = state.broker.copy(selecting = false, switchError = null))
                loadBrokerAccounts()
                showMessage(response?.optString("message").orEmpty().ifBlank { "Gagal memilih akun broker." })
                onDone?.invoke(false)
                return@launch
            }

            // The old direct connection closes before equity and prices are zeroed, so figures
            // from the previous account do not show during the switch.
            direct.close()
            state = state.copy(
                dashboard = state.dashboard.copy(
                    connectionLabel = "Menghubungkan…",
                    equity = 0.0,
                    tradePnl = 0.0,
                    dailyProfit = 0.0,
                    initialDeposit = 0.0,
                    deposit = 0.0,
                    withdraw = 0.0,
                    switchingAccount = true,
                    switchingText = "Menghubungkan ke akun $accountLabelFull…"
                ),
                directStatus = "connecting",
                directBid = 0.0,
                directAsk = 0.0,
                broker = state.broker.copy(selecting = true, switchError = null)
            )
            testDirectCtrader()
            // Watches the backend until the selected account is live on the dashboard.
            switchWatchJob = viewModelScope.launch {
                waitForBrokerAccount(accountId, targetMode, onDone)
            }
        }
    }

    /**
     * Stops the watcher and clears the switching flags locally. No request is sent, so the backend
     * keeps whichever account it last selected.
     */
    fun cancelBrokerSwitch() {
        switchWatchJob?.cancel()
        switchWatchJob = null
        state = state.copy(
            broker = state.broker.copy(
                selecting = false
            ),
            dashboard = state.dashboard.copy(
                switchingAccount = false,
                switchingText = ""
            )
        )
    }

    /**
     * Decides when a switch has landed. The status must be connected and in the target mode,
     * compared in upper case so that "demo" matches DEMO. It must also carry all four balance
     * fields, since a missing one means the account data has not arrived.
     */
    internal fun isDashboardReady(status: JSONObject, targetMode: String): Boolean {
        if (!status.optBoolean("connected", false)) return false
        val mode = status.optString("mode", "").uppercase(Locale.US)
        if (mode != targetMode) return false
        return status.has("equity") &&
            status.has("initial_deposit") &&
            status.has("total_deposit") &&
            status.has("total_withdraw")
    }

    /**
     * The auth URL is accepted only if it starts with http. It is stored in state for the UI and
     * removed again through clearCtraderAuthUrl.
     */
    fun startBrokerOAuth() {
        if (state.sessionToken.isBlank()) return
        viewModelScope.launch {
            val res = api.postJson("/api/broker/start", JSONObject())
            val url = res?.optString("auth_url").orEmpty()
            if (res?.optString("status") != "ok" || !url.startsWith("http")) {
                showMessage(res?.optString("message").orEmpty().ifBlank { "Gagal membuka OAuth cTrader" })
                return@launch
            }
            state = state.copy(ctraderAuthUrl = url)
        }
    }

    /**
     * On success the broker fields and account list are cleared at once. The method then waits 20
     * seconds before reloading status and calling onResult(true); a failure calls onResult(false)
     * without waiting.
     */
    fun disconnectBroker(onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            state = state.copy(broker = state.broker.copy(disconnecting = true))
            val response = api.postJson("/api/broker/disconnect", JSONObject())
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
                    broker = "",
                    brokerLogin = "",
                    accountId = "",
                    accounts = emptyList(),
                    activeAccountId = "",
                    disconnecting = false
                )
            )
            showMessage("Broker diputuskan. Kembali ke dashboard…")
            delay(20000L)
            loadBrokerStatus()
            refreshStatusOnly()
            onResult(true)
        }
    }

    fun clearCtraderAuthUrl() {
        state = state.copy(ctraderAuthUrl = null)
    }

    /**
     * Runs the four refreshes one after another, in this order.
     */
    fun refreshCtraderNow() {
        if (!state.loggedIn) return
        viewModelScope.launch {
            refreshCtraderStatus()
            loadBrokerStatus()
            loadBrokerAccounts()
            refreshStatusOnly()
        }
    }

    /**
     * A null block yields a default CredBlock.
     */
    private fun parseCredBlock(json: JSONObject?): CredBlock {
        if (json == null) return CredBlock()
        return CredBlock(
            clientId = json.optString("client_id", ""),
            clientSecret = json.optString("client_secret", ""),
            accessToken = json.optString("access_token", ""),
            refreshToken = json.optString("refresh_token", ""),
            accountId = json.optString("account_id", ""),
            hasData = json.optBoolean("has_data", false),
        )
    }

    /**
     * Admin-only, and a load already in progress blocks another. The credentials tab keeps its
     * current choice and falls back to the server's active mode only when it is blank.
     */
    fun loadCredentials() {
        if (!state.profile.isAdmin || state.credentials.loading) return
        viewModelScope.launch {
            state = state.copy(credentials = state.credentials.copy(loading = true))
            val data = api.getObject("/api/settings/credentials")
            if (data?.optBoolean("ok", false) == true) {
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
                state = state.copy(credentials = state.credentials.copy(loading = false, statusMessage = "Tidak dapat memuat kredensial.", statusOk = false))
            }
        }
    }

    fun setCredTab(tab: String) {
        // Only demo and live are accepted, and switching tabs leaves edit mode.
        if (tab == "demo" || tab == "live") {
            state = state.copy(credTab = tab, credEditing = false)
        }
    }

    fun setCredEditing(editing: Boolean) {
        state = state.copy(credEditing = editing)
    }

    fun saveCredentials(mode: String, block: CredBlock) {
        // The saving flag blocks double submission. On success the credentials are reloaded from
        // the server; on failure the message comes from error, then detail, then a default.
        if (state.credentials.saving) return
        viewModelScope.launch {
            state = state.copy(credentials = state.credentials.copy(saving = true))
            val body = JSONObject().apply {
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
                    credentials = state.credentials.copy(saving = false, statusMessage = data.optString("msg", "Credentials saved."), statusOk = true),
                )
                showMessage(data.optString("msg", "Credentials saved."))
                loadCredentials()
            } else {
                val msg = data?.optString("error")?.ifBlank { null }
                    ?: data?.optString("detail")?.ifBlank { null }
                    ?: "Gagal menyimpan kredensial."
                state = state.copy(credentials = state.credentials.copy(saving = false, statusMessage = msg, statusOk = false))
                showMessage(msg)
            }
        }
    }

    /**
     * Asks the backend for the account id that matches the given credentials and passes it to
     * onDetected on success. No busy flag is used, so repeated calls can overlap.
     */
    fun detectBrokerAccount(mode: String, block: CredBlock, onDetected: ((String) -> Unit)? = null) {
        viewModelScope.launch {
            val body = JSONObject().apply {
                put("mode", mode)
                put("client_id", block.clientId)
                put("client_secret", block.clientSecret)
                put("access_token", block.accessToken)
            }
            val data = api.postJson("/api/settings/detect_account", body)
            if (data?.optBoolean("ok", false) == true) {
                val accountId = data.optString("account_id", "")
                state = state.copy(
                    credentials = state.credentials.copy(statusMessage = data.optString("msg", "Account detected: $accountId"), statusOk = true),
                )
                showMessage(data.optString("msg", "Account detected: $accountId"))
                onDetected?.invoke(accountId)
            } else {
                val msg = data?.optString("error")?.ifBlank { null }
                    ?: "Gagal mendeteksi Account ID."
                state = state.copy(credentials = state.credentials.copy(statusMessage = msg, statusOk = false))
                showMessage(msg)
            }
        }
    }

    fun resetCredentials(mode: String) {
        // Sends a default CredBlock through the normal save path.
        saveCredentials(mode, CredBlock())
    }

    fun testDirectCtrader() {
        // directStatus becomes connecting immediately, before the request, so refreshCtraderStatus
        // will not start a second test meanwhile.
        state = state.copy(directStatus = "connecting", directMessage = "Mengambil kredensial cTrader...")
        viewModelScope.launch {
            val body = JSONObject().put("session_token", state.sessionToken).put("platform", "android")
            val data = api.postJson("$adminBase/public/ctrader/session", body)
            if (data == null || data.optString("status") != "ok") {
                state = state.copy(directStatus = "error", directMessage = data?.optString("message")?.ifBlank { null } ?: "Akun cTrader belum terhubung. Hubungkan lewat OAuth terlebih dahulu.")
                return@launch
            }
            val creds = CTraderCredentials(
                clientId = data.optString("client_id"),
                clientSecret = data.optString("client_secret"),
                accessToken = data.optString("access_token"),
                accountId = data.optString("account_id").toLongOrNull() ?: 0L,
                host = data.optString("host", "live.ctraderapi.com")
            )
            if (creds.clientId.isBlank() || creds.accessToken.isBlank() || creds.accountId <= 0L) {
                state = state.copy(directStatus = "error", directMessage = "Kredensial cTrader tidak lengkap.")
                return@launch
            }
            direct.connect(creds)
        }
    }

    /**
     * Tears down everything startRuntime started and clears the stored auth. runtimeStarted is
     * reset so the next login can start the runtime again.
     */
    fun logout() {
        // Set first so the socket's onClosed and a pending retry do not reconnect.
        closed = true
        pollJob?.cancel()
        pollJob = null
        refreshJob?.cancel()
        wsReconnectJob?.cancel()
        countdownJob?.cancel()
        statusPolling = false
        strategiesPolling = false
        // 1000 is the WebSocket normal-closure code.
        webSocket?.close(1000, "logout")
        webSocket = null
        direct.close()
        prefs.clearAuth()
        runtimeStarted = false
        // The profile keeps only the device id.
        state = state.copy(
                loggedIn = false,
                sessionToken = "",
                profile = ProfileState(
                    machineId = prefs.deviceId
                )
            )
    }

    fun setLockscreenEnabled(enabled: Boolean) {
        // Enabling requires a stored PIN; disabling is always allowed.
        if (enabled && prefs.authPin.isBlank()) {
            showMessage("Atur PIN dulu lewat Ubah Sandi.")
            return
        }
        prefs.lockscreenEnabled = enabled
        state = state.copy(lockscreenEnabled = enabled)
    }

    fun verifyPin(pin: String): Boolean {
        // A blank stored PIN never matches, so an empty PIN cannot unlock.
        return pin.isNotBlank() && prefs.authPin.isNotBlank() && pin == prefs.authPin
    }

    /**
     * The PIN is stored locally only after the server accepts the change, and only when a new one
     * was entered; a blank newPin keeps the old PIN.
     */
    fun changePassword(oldPass: String, newPass: String, newPin: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val reqBody = JSONObject().apply {
                put("account_id", prefs.authAccount)
                put("old_password", oldPass)
                put("new_password", newPass)
                put("new_pin", newPin)
            }
            val resp = api.postJson("/api/auth/change-password", reqBody)
            if (resp != null) {
                if (resp.optString("status") == "ok") {
                    if (newPin.isNotBlank()) {
                        prefs.authPin = newPin
                        state = state.copy(hasPin = true)
                    }
                    showMessage("Sandi & PIN berhasil diubah.")
                    onResult(true, resp.optString("message", "Data berhasil diubah."))
                } else {
                    onResult(false, resp.optString("message", "Gagal mengubah sandi."))
                }
            } else {
                onResult(false, "Gagal menghubungi server.")
            }
        }
    }

    // Sinkron ulang avatar dari server
    fun fetchServerAvatar() {
        // Exceptions from the request become null and are ignored. The avatar is stored only when
        // it is non-blank and differs from the current one.
        val key = prefs.authLicenseKey
        if (key.isBlank() || !state.loggedIn) return
        viewModelScope.launch {
            val resp = try {
                val body = JSONObject().put("license_key", key)
                api.postJson("/api/user/profile", body)
            } catch (_: Throwable) { null }
            if (resp?.optString("status") != "ok") return@launch
            val av = resp.optString("avatar")
            if (av.isNotBlank() && av != state.profile.avatarB64) {
                prefs.avatarB64 = av
                state = state.copy(profile = state.profile.copy(avatarB64 = av))
            }
        }
    }

    // Simpan foto profil ke server via license_key + avatar base64
    fun uploadAvatar(base64: String) {
        // The local cache and state change only after the server reports ok, so a failed upload
        // leaves the old avatar showing.
        val key = prefs.authLicenseKey
        if (key.isBlank()) { showMessage("Lisensi tidak ditemukan"); return }
        viewModelScope.launch {
            val resp = try {
                val body = JSONObject().put("license_key", key).put("avatar", base64)
                api.postJson("/api/user/avatar", body)
            } catch (_: Throwable) { null }
            if (resp == null) { showMessage("Gagal koneksi ke server"); return@launch }
            if (resp.optString("status") == "ok") {
                // Update cache lokal juga
                prefs.avatarB64 = base64
                state = state.copy(profile = state.profile.copy(avatarB64 = base64))
                showMessage("Foto profil berhasil disimpan!")
            } else {
                showMessage(resp.optString("message", "Gagal simpan foto"))
            }
        }
    }

    fun selectTab(tab: NavTab) {
        val previousTab = state.selectedTab
        // The chart closes on every tab change, and loadTabData receives both the new and the
        // previous tab.
        state = state.copy(selectedTab = tab, chartVisible = false)
        viewModelScope.launch { loadTabData(tab, previousTab) }
    }

    fun refreshSilently() {
        refreshAll(showToast = false)
    }

    fun refreshNow() {
        refreshAll(showToast = true)
    }

    fun refreshNewsOnly() {
        viewModelScope.launch {
            // Failures are swallowed and the old news list stays.
            runCatching {
                api.getObject("/api/news")?.let { state = state.copy(news = mapNews(it)) }
            }
        }
    }

    fun showMessage(text: String) {
        // Cancelling the previous timer lets a new message stay the full 3.2 seconds instead of
        // being cleared early by an older timer.
        messageJob?.cancel()
        state = state.copy(message = text)
        messageJob = viewModelScope.launch {
            delay(3200)
            state = state.copy(message = null)
        }
    }

    fun clearMessage() {
        state = state.copy(message = null)
    }

    /**
     * The journal and evaluation reset to empty states for the new period before loading.
     * periodLoading is cleared in finally even if the load fails or is cancelled.
     */
    fun selectPeriod(period: String, label: String) {
        state = state.copy(
            periodLoading = true,
            journal = JournalState(period = period, periodLabel = label),
            evaluation = EvaluationState(period = period, periodLabel = label)
        )
        viewModelScope.launch {
            try {
                loadJournalAndEvaluation(period, label)
            } finally {
                state = state.copy(periodLoading = false)
            }
        }
    }

    fun setFontScale(scale: Float) {
        prefs.fontScale = scale
        // State takes the value read back from prefs, not the argument.
        state = state.copy(fontScale = prefs.fontScale)
    }

    fun toggleBot() {
        // The running flag is read before launching, so sendBotToggle acts on the state the user
        // saw.
        val running = state.dashboard.botRunning
        actionJob = viewModelScope.launch { sendBotToggle(running, this@MainViewModel) }
    }

    /**
     * If the request returns null on the close path and the direct connection is live, the first
     * position is closed over cTrader instead. Status is refreshed whatever the outcome.
     */
    fun tradeAction(path: String, successText: String = "Perintah dikirim") {
        actionJob = viewModelScope.launch {
            val posted = api.postJson(path, "{}")
            if (posted != null) {
                showMessage(successText)
            } else if (path == "/api/trade/close" && state.directStatus == "live" && direct.closeFirstPosition()) {
                showMessage("Perintah tutup posisi dikirim ke cTrader")
            } else {
                showMessage("Gagal mengirim perintah")
            }
            refreshStatusOnly()
        }
    }

    /**
     * The strategy match ignores case, and if no strategies are loaded the previous chartStrategy
     * stays. chartLoading is set only when no candles are cached, so reopening shows the old
     * candles while new ones load.
     */
    fun openChart() {
        // Prefer the strategy of the open trade, then Niejar, then the first strategy
        val openStrategy = if (!state.dashboard.noTrade && state.dashboard.tradeStrategy.isNotBlank()) {
            state.strategies.firstOrNull { it.name.equals(state.dashboard.tradeStrategy, ignoreCase = true) }
        } else {
            null
        }
        val preferred = openStrategy?.backendKey
            ?: state.strategies.firstOrNull { it.name == "Niejar" }?.backendKey
            ?: state.strategies.firstOrNull()?.backendKey
            ?: state.chartStrategy
        state = state.copy(
            chartVisible = true,
            chartStrategy = preferred,
            chartLoading = state.candles.isEmpty(),
            chartIndicators = ChartIndicators()
        )
        viewModelScope.launch {
            // Candles and markers load as separate child coroutines, so neither waits for the
            // other.
            launch { openChartCandles() }
            launch { openChartMarkers() }
        }
    }

    internal suspend fun loadChartMarkers() {
        val markers = mapChartMarkers(api.getObject("/api/chart/exec-markers?limit=300"))
        // Markers are dropped if the chart was closed while the request ran.
        if (state.chartVisible) {
            state = state.copy(chartMarkers = markers)
        }
    }

    fun selectChartStrategy(backendKey: String) {
        // Clears the previous strategy's indicators so that loadCandles fetches the set for the
        // new key.
        state = state.copy(
            chartLoading = state.candles.isEmpty(),
            chartStrategy = backendKey,
            chartIndicators = ChartIndicators(),
        )
        viewModelScope.launch { loadCandles() }
    }

    fun closeChart() {
        state = state.copy(chartVisible = false)
    }

    /**
     * Candles are refetched unless a live direct feed already filled them, and an empty fetch
     * keeps the old ones. Indicators are fetched only when the cached set belongs to another
     * strategy, and kept only if the reply names the requested strategy, so a late or failed reply
     * cannot replace them. Nothing is written if the chart closed meanwhile.
     */
    internal suspend fun loadCandles() {
        val strategy = state.chartStrategy
        // Candles streamed by the live connection are reused instead of being fetched again.
        val useDirectCandles = state.directStatus == "live" && state.candles.isNotEmpty()
        var newCandles = state.candles
        if (!useDirectCandles) {
            // The _ parameter carries the current time so each request URL differs.
            val bust = System.currentTimeMillis()
            val fetched = mapCandles(api.getObject("/api/candles?count=150&_=$bust"))
            if (fetched.isNotEmpty()) newCandles = fetched
        }
        var newIndicators = state.chartIndicators
        if (state.chartIndicators.strategy != strategy) {
            val bust = System.currentTimeMillis()
            val fetchedInd = mapChartIndicators(
                api.getObject("/api/chart/indicators?strategy=$strategy&count=150&_=$bust")
            )
            if (fetchedInd.strategy == strategy) newIndicators = fetchedInd
        }
        if (state.chartVisible) {
            state = state.copy(
                chartLoading = false,
                candles = newCandles,
                chartIndicators = newIndicators,
            )
        }
    }

    fun openStrategyDetail(backendKey: String) {
        // Clears the old detail before loading, so the previous strategy's data is not shown under
        // the new key.
        state = state.copy(strategyDetail = null, strategyDetailFor = backendKey)
        viewModelScope.launch { loadStrategyDetail(backendKey) }
    }

    fun closeStrategyDetail() {
        state = state.copy(strategyDetail = null, strategyDetailFor = null)
    }

    /**
     * The flip uses the active flag captured before the request, and the message reports the
     * change from that old value: an active strategy is reported as disabled.
     */
    fun toggleStrategy(backendKey: String) {
        val item = state.strategies.firstOrNull { it.backendKey == backendKey } ?: return
        if (!state.liveConnected) {
            showMessage("Server live tidak terhubung")
            return
        }
        actionJob = viewModelScope.launch {
            val res = api.postJson("/api/strategies/toggle", JSONObject().put("name", backendKey))
            // Any non-null response counts as success.
            if (res != null) {
                state = state.copy(
                    strategies = state.strategies.map {
                        if (it.backendKey == backendKey) it.copy(active = !item.active) else it
                    }
                )
                showMessage("${item.name} " + if (item.active) "dinonaktifkan" else "diaktifkan")
            } else {
                showMessage("Gagal mengubah strategi")
            }
        }
    }

    /**
     * Decimal commas are accepted throughout, and unparseable fields fall back to fixed defaults.
     */
    fun saveRisk(config: RiskConfig) {
        actionJob = viewModelScope.launch {
            // Limits entered in account currency are converted back to USD for the backend.
            val toUsd = { raw: String, fallback: Double ->
                val v = raw.replace(',', '.').toDoubleOrNull() ?: fallback
                if (config.limitsInAcctCurrency && config.fxRate > 0.0) v / config.fxRate else v
            }
            // Example: with limits in account currency and an fxRate of 2.0, a daily loss of
            // "100,5" is sent as 50.25. With an fxRate of 0, or the flag off, it is sent as 100.5.
            // Only the daily loss and target are converted.
            val payload = JSONObject().apply {
                put("MAX_RISK_PER_TRADE", config.riskPerTrade.replace(',', '.').toDoubleOrNull() ?: 10.0)
                put("MAX_DAILY_LOSS", toUsd(config.dailyLoss, 50.0))
                put("MAX_DAILY_PROFIT", toUsd(config.dailyTarget, 200.0))
                put("MAX_TRADES_PER_DAY", config.maxTrades.toIntOrNull() ?: 50)
                put("COOLDOWN_AFTER_CLOSE_SEC", config.cooldownClose.toIntOrNull() ?: 120)
                put("REENTRY_GUARD_MIN", config.guardReentry.replace(',', '.').toDoubleOrNull() ?: 3.0)
                put("LOT_XAU", config.lotSize.replace(',', '.').toDoubleOrNull() ?: 0.01)
                put("MAX_SPREAD_XAUUSD", config.maxSpread.replace(',', '.').toDoubleOrNull() ?: 1.0)
                put("REENTRY_BREAK_ATR", config.guardBreak.replace(',', '.').toDoubleOrNull() ?: 0.4)
                put("NEWS_FILTER_ENABLED", config.newsFilter)
            }
            if (api.postJson("/api/strategy/update", payload) == null) {
                showMessage("Gagal menyimpan Global Risk")
                return@launch
            }
            // The config is stored first, then risk is reloaded from the backend. loadRiskOnly
            // returns at once if another risk load is in flight.
            state = state.copy(risk = config)
            loadRiskOnly()
            val d0 = state.dashboard
            // The limit is read from state.risk after the reload and falls back to the current
            // budget. Example: a limit of 50 with a dailyProfit of -20 leaves 30 and an effective
            // limit of 50; with a dailyProfit of 30, both are 80.
            val newLimit = state.risk.dailyLoss.replace(',', '.').toDoubleOrNull() ?: d0.dailyBudget
            val newRemaining = max(0.0, newLimit + d0.dailyProfit)
            val newEffective = newLimit + max(0.0, d0.dailyProfit)
            state = state.copy(
                dashboard = d0.copy(
                    dailyBudget = newLimit,
                    dailyLossLeft = newRemaining,
                    dailyLossLimit = newEffective,
                )
            )
            showMessage("Global Risk disimpan")
        }
    }

    fun toggleNewsFilter(enabled: Boolean) {
        // state.risk shows the new flag before the save and keeps it even if the save fails.
        val updated = state.risk.copy(newsFilter = enabled, newsFilterEnabled = enabled)
        state = state.copy(risk = updated)
        saveRisk(updated)
    }

    fun runBacktest(config: BacktestConfig) {
        // Clears the previous result and error so the UI shows only the new run.
        state = state.copy(backtestRunning = true, backtestResult = null, backtestError = null)
        viewModelScope.launch {
            runBacktestRequest(config)
        }
    }

    /**
     * Polling lightweight status di interval cepat.
     * Jika WebSocket aktif, polling dikurangi (interval lebih panjang).
     * Tab-specific data (chart, journal) di-poll sesuai tab aktif.
     */
    private fun startPolling() {
        // The first tick comes after the initial delay. Status and strategies load every tick,
        // logs every 4th tick, and transactions, risk and the active tab's data every 10th tick,
        // so at tick 20 both sets run. While the chart is open, candles load every tick and
        // markers every 5th.
        pollJob = viewModelScope.launch {
            var tick = 0
            while (isActive) {
                // Interval lebih panjang jika WebSocket sudah aktif
                delay(if (wsConnected) 1_000L else 500L)
                refreshStatusOnly()
                loadStrategiesOnly()
                tick++
                if (tick % 4 == 0) loadLogsOnly()   // logs tiap 4 tick
                if (tick % 10 == 0) {
                    // transactions, risk dan data tab tiap 10 tick
                    loadTransactionsOnly()
                    loadRiskOnly()
                    when (state.selectedTab) {
                        NavTab.JOURNAL, NavTab.EVALUATION -> {
                            loadJournalAndEvaluation(state.journal.period, state.journal.periodLabel)
                        }
                        NavTab.STRATEGY -> loadStrategiesOnly()
                        else -> Unit
                    }
                }
                // Candles di-poll bila chart aktif
                if (state.chartVisible) {
                    loadCandles()
                    // Load chart markers dari REST tiap 5 tick
                    if (tick % 5 == 0) loadChartMarkers()
                }
            }
        }
    }

    /** Refresh status, lalu muat semua data. */
    private fun refreshAll(showToast: Boolean) {
        // A refresh that is still running is not duplicated. A null status marks the server
        // offline, keeps a connecting label during an account switch and skips the rest of the
        // load.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            state = state.copy(refreshing = true, lastError = null)
            val dashboard = api.getObject("/api/status")
            if (dashboard == null) {
                state = state.copy(
                        dashboard = state.dashboard.copy(
                            serverOnline = false,
                            connectionLabel = if (state.dashboard.switchingAccount) "Menghubungkan…" else "Offline"
                        ),
                        lastError = "Server tidak dapat dihubungi",
                        refreshing = false,
                        liveConnected = false
                    )
                if (showToast) showMessage("Server tidak dapat dihubungi")
                return@launch
            }

            applyStatus(dashboard)
            applyDailyEquityCurve()
            state = state.copy(refreshing = false, liveConnected = dashboard.optBoolean("connected", false))
            if (showToast) showMessage("Data diperbarui")
            // Muat sisa data
            loadEverything()
        }
    }

    /**
     * Poll hanya /api/status — update harga/posisi/flag tanpa fetch data berat.
     */
    fun refreshStatusOnly() {
        // Skips while a status poll is still in flight. The flag is reset in finally, so failures
        // and cancellation also release it.
        if (statusPolling) return
        statusPolling = true
        viewModelScope.launch {
            try {
                val dashboard = api.getObject("/api/status") ?: run {
                    state = state.copy(
                        dashboard = state.dashboard.copy(
                            serverOnline = false,
                            connectionLabel = if (state.dashboard.switchingAccount) "Menghubungkan…" else "Offline"
                        )
                    )
                    return@launch
                }
                applyStatus(dashboard)
                applyDailyEquityCurve()
                state = state.copy(liveConnected = dashboard.optBoolean("connected", false))
            } finally {
                statusPolling = false
            }
        }
    }

    /** Terapkan field /api/status ke state. Dipakai refreshAll dan refreshStatusOnly. */
    fun applyStatus(status: JSONObject) {
        // Saat switching account dan response status belum membawa equity,
        // abaikan dan pertahankan nilai lama.
        if (state.dashboard.switchingAccount && !status.has("equity")) return
        // mapStatus receives the current dashboard as its base.
        val mapped = mapStatus(status, state.dashboard)
        // Bila harga live langsung tersedia, pakai bid/ask tersebut.
        val fresh = if (state.directStatus == "live" && state.directBid > 0.0) {
            mapped.copy(ask = state.directAsk, bid = state.directBid)
        } else {
            mapped
        }
        val nowConnected = status.optBoolean("connected", false)
        // The account type is the mode in upper case and the account mode is the same value
        // capitalised, so "demo" gives DEMO and Demo. A missing mode gives LIVE and Live.
        state = state.copy(
                dashboard = fresh,
                profile = state.profile.copy(
                    accountType  = status.optString("mode", "LIVE").uppercase(Locale.US),
                    accountMode  = status.optString("mode", "LIVE")
                        .let { it.lowercase(Locale.US).replaceFirstChar(Char::uppercase) },
                ),
                liveConnected = nowConnected,
            )
    }

    // Starts every data request in parallel, then applies each result to the state in turn.
    private suspend fun loadEverything() {
        // loadEverything returns as soon as this inner coroutine is launched, so refreshAll's job
        // ends before these loads finish. Results are applied in a fixed order: the journal before
        // its transactions and summary, and the evaluation last.
        viewModelScope.launch {
            val strategies = async { fetchStrategies() }
            val risk = async { fetchRisk() }
            val logs = async { fetchLogs() }
            val news = async { fetchNews() }
            val backtest = async { fetchBacktestConfig() }
            val journal = async { fetchJournal() }
            val journalSummary = async { fetchJournalSummary() }
            val transactions = async { fetchTransactions() }
            val evaluation = async { fetchEvaluation() }
            val audit = async { fetchSlplusAudit() }
            strategies.await()?.let {
                state = state.copy(strategies = mapStrategies(it, state.strategies))
            }
            risk.await()?.let { state = state.copy(risk = mapRisk(it, state.risk)) }
            logs.await()?.let {
                val (time, text) = mapLogs(it)
                state = state.copy(
                    dashboard = state.dashboard.copy(logTime = time, logText = text, logEntries = mapLogEntries(it))
                )
            }
            news.await()?.let { state = state.copy(news = mapNews(it)) }
            backtest.await()?.let { state = state.copy(backtest = mapBacktestConfig(it, state.backtest)) }
            journal.await()?.let {
                state = state.copy(
                    journal = mapJournal(
                        json = it,
                        previous = state.journal,
                        period = state.journal.period,
                        periodLabel = state.journal.periodLabel,
                    currency = state.dashboard.currency,
                    )
                )
                applyDailyEquityCurve()
            }
            transactions.await()?.let {
                state = state.copy(
                    journal = state.journal.copy(transactions = mapJournalTransactions(it))
                )
            }
            journalSummary.await()?.let {
                state = state.copy(
                    journal = mapJournalSummary(it, state.journal, state.dashboard.currency)
                )
            }
            // auditJson may be null; mapEvaluation takes a null audit.
            val auditJson = audit.await()
            // Awaiting journalSummary a second time returns the same result without a new request,
            // and a missing summary is passed as an empty object.
            evaluation.await()?.let {
                state = state.copy(
                    evaluation = mapEvaluation(
                        eval = it,
                        summary = journalSummary.await() ?: JSONObject(),
                        audit = auditJson,
                        previous = state.evaluation,
                        period = state.evaluation.period,
                        periodLabel = state.evaluation.periodLabel,
                        currency = state.dashboard.currency,
                    )
                )
            }
        }
    }

    /**
     * The four reads run one after another. The journal is applied first so that the equity curve
     * and transactions build on it, and the evaluation combines its own reply with the summary and
     * SL+ audit replies.
     */
    internal suspend fun loadJournalAndEvaluation(period: String, periodLabel: String) {
        val journalJson = api.getObject("/api/journal?period=$period")
        val summaryJson = api.getObject("/api/journal/summary?period=$period")
        val evaluationJson = api.getObject("/api/journal/evaluation?period=$period")
        val slPlusAuditJson = api.getObject("/api/slplus-audit?limit=200&period=$period")

        journalJson?.let { b ->
            state = state.copy(journal = mapJournal(b, state.journal, period, periodLabel, state.dashboard.currency))
            applyDailyEquityCurve()
        }

        // The SL+ transaction history is fetched after the journal has been applied.
        api.getObject("/api/journal/transactions?period=$period")?.let { b ->
            state = state.copy(journal = state.journal.copy(
                transactions = mapJournalTransactions(b),
            ))
        }
        summaryJson?.let { b ->
            state = state.copy(journal = mapJournalSummary(b, state.journal, state.dashboard.currency))
        }
        evaluationJson?.let { b ->
            state = state.copy(evaluation = mapEvaluation(b, summaryJson ?: JSONObject(), slPlusAuditJson, state.evaluation, period, periodLabel, state.dashboard.currency))
        }
    }

    /**
     * Uses the journal's equity curve for the dashboard, appending the current equity
     * unless the curve already ends at it, and keeps the last 120 points.
     */
    internal fun applyDailyEquityCurve() {
        // Example: a curve of [100, 102] with equity 105 becomes [100, 102, 105], while equity of
        // 102.005 leaves it at [100, 102]. Curves shorter than two points are ignored.
        val daily = state.journal.equityCurve
        if (daily.size < 2) return
        val currentEquity = state.dashboard.equity.toFloat()
        val finalCurve = if (abs(daily.last() - currentEquity) < 0.01f) daily else daily + currentEquity
        state = state.copy(dashboard = state.dashboard.copy(
            equityHistory = finalCurve.takeLast(120),
        ))
    }

    internal suspend fun loadStrategiesOnly() {
        // An in-flight guard, released in finally even when the request fails.
        if (strategiesPolling) return
        strategiesPolling = true
        try {
            api.getObject("/api/strategies")?.let { b ->
                state = state.copy(strategies = mapStrategies(b, state.strategies))
            }
        } finally {
            strategiesPolling = false
        }
    }

    internal suspend fun loadRiskOnly() {
        // An in-flight guard, released in finally even when the request fails.
        if (riskPolling) return
        riskPolling = true
        try {
            api.getObject("/api/strategy")?.let { body ->
                state = state.copy(risk = mapRisk(body, state.risk))
            }
        } finally {
            riskPolling = false
        }
    }

    private suspend fun loadTransactionsOnly() {
        // Uses the journal's current period, so transactions follow the period chosen in
        // selectPeriod.
        api.getObject("/api/journal/transactions?period=${state.journal.period}")?.let { b ->
            state = state.copy(journal = state.journal.copy(
                transactions = mapJournalTransactions(b),
            ))
        }
    }

    private suspend fun loadLogsOnly() {
        // Reads the latest 8 log lines; a failed request leaves everything as it was.
        val body = api.getObject("/api/logs?limit=8") ?: return
        val (time, text) = mapLogs(body)
        val entries = mapLogEntries(body)
        // An empty read keeps the previously loaded log entries.
        state = state.copy(dashboard = state.dashboard.copy(
            logTime = time,
            logText = text,
            logEntries = entries.ifEmpty { state.dashboard.logEntries },
        ))
    }

    /**
     * Each second the candle countdown drops by one and the cooldown stops at 0. Example: 125
     * becomes 124 and shows "02:04"; 1 wraps to 300 and shows "05:00".
     */
    private fun startCountdown() {
        countdownJob = viewModelScope.launch {
            while (isActive) {
                delay(1000)
                val d = state.dashboard
                // The candle countdown wraps to a new 5-minute candle.
                val candleSec = if (d.candleRemainingSec <= 1) 300 else d.candleRemainingSec - 1
                val cooldownSec = (d.cooldownRemainingSec - 1).coerceAtLeast(0)
                val mm = candleSec / 60
                val ss = candleSec % 60
                val txt = String.format(Locale.US, "%02d:%02d", mm, ss)
                state = state.copy(
                        dashboard = d.copy(
                            candleRemainingSec = candleSec,
                            cooldownRemainingSec = cooldownSec,
                            candleCountdown = txt,
                        ),
                    )
            }
        }
    }

    /**
     * Opens the live stream on the api base URL, with http(s) turned into ws(s). A worker port
     * adds a /w/<port> prefix, so port 8123 gives /w/8123/api/ws. A session token adds URL-encoded
     * token, device and platform query parameters. Any exception while building the request
     * schedules a reconnect.
     */
    private fun connectWebSocket() {
        if (closed) return
        runCatching {
            webSocket?.close(1000, "reconnect")
            webSocket = null
            wsConnected = false
            val base = api.getBaseUrl()
                .replaceFirst("https://", "wss://")
                .replaceFirst("http://", "ws://")
                .trimEnd('/')
            // A read timeout of 0 disables it so an idle stream stays open, while pings every 20
            // seconds keep the connection checked.
            val client = wsClient ?: OkHttpClient.Builder()
                .dns(AstroDns)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
                .also { wsClient = it }
            val workerPort = prefs.workerPort
            val path = if (workerPort > 0) "/w/$workerPort/api/ws" else "/api/ws"
            val token = state.sessionToken
            val url = if (token.isNotBlank()) {
                val t = URLEncoder.encode(token, "UTF-8")
                val did = URLEncoder.encode(prefs.deviceId, "UTF-8")
                "$base$path?token=$t&device_id=$did&platform=android"
            } else {
                "$base$path"
            }
            val req = Request.Builder().url(url).build()
            webSocket = client.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    wsConnected = true
                    // Each open is followed by a status catch-up to cover changes missed while the
                    // socket was down.
                    scheduleStatusCatchUp()
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames that are not JSON are dropped; parsed ones are handled on
                    // viewModelScope.
                    val data = runCatching { JSONObject(text) }.getOrNull() ?: return
                    viewModelScope.launch { handleWsMessage(this@MainViewModel, data) }
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    wsConnected = false
                    // A failure always schedules a retry, and the retry checks closed itself.
                    scheduleWsReconnect()
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    wsConnected = false
                    if (!closed) scheduleWsReconnect()
                }
            })
        }.onFailure {
            wsConnected = false
            scheduleWsReconnect()
        }
    }

    private fun reconnectWebSocket() {
        if (closed) return
        wsReconnectJob?.cancel()
        webSocket?.close(1000, "server changed")
        webSocket = null
        wsConnected = false
        connectWebSocket()
    }

    /**
     * Retries after 2.5 seconds, and a newer schedule replaces the pending one. The retry is
     * skipped if the session has closed or a socket connected meanwhile.
     */
    private fun scheduleWsReconnect() {
        if (closed) return
        wsReconnectJob?.cancel()
        wsReconnectJob = viewModelScope.launch {
            delay(2500)
            if (!closed && !wsConnected) connectWebSocket()
        }
    }

    private fun scheduleStatusCatchUp() {
        viewModelScope.launch {
            // Waits 300 ms before polling status.
            delay(300)
            refreshStatusOnly()
        }
    }

    /**
     * Handles the socket's tick and trade events and ignores other types. Each tick field falls
     * back to the current dashboard value, with trade_pnl falling back to pnl and
     * trade_ask/trade_bid to ask/bid.
     */
    suspend fun applyWsMessage(msg: JSONObject) {
        when (msg.optString("type")) {
            "tick" -> {
                val d = state.dashboard
                val equity = msg.optDouble("equity", d.equity)
                val dailyTotal = msg.optDouble("daily_pnl_total", d.dailyProfit)
                val pnlOpen = msg.optDouble("pnl", d.tradePnl ?: 0.0)
                val pnlTrade = msg.optDouble("trade_pnl", pnlOpen)
                val ask = msg.optDouble("trade_ask", msg.optDouble("ask", d.ask))
                val bid = msg.optDouble("trade_bid", msg.optDouble("bid", d.bid))
                val budget = d.dailyBudget
                // Example: a budget of 50 and a daily total of -20 give 30 left, a limit of 50 and
                // -40 %; a daily total of 10 gives 60 left, a limit of 60 and 20 %. A budget of 0
                // reports 0 %.
                val budgetLeft = max(0.0, budget + dailyTotal)
                // Profit of the day extends the budget; losses do not shrink it here.
                val effectiveBudget = budget + max(0.0, dailyTotal)
                val dailyPct = if (budget > 0.0) dailyTotal / budget * 100.0 else 0.0
                // Non-positive prices keep the previous quote, and trade P&L changes only while a
                // trade is open.
                state = state.copy(
                        dashboard = d.copy(
                            equity = equity,
                            dailyProfit = dailyTotal,
                            dailyProfitPct = dailyPct,
                            dailyLossLeft = budgetLeft,
                            dailyLossLimit = effectiveBudget,
                            net = equity - d.initialDeposit,
                            ask = if (ask > 0) ask else d.ask,
                            bid = if (bid > 0) bid else d.bid,
                            tradePnl = if (d.noTrade) d.tradePnl else pnlTrade,
                            brokerTime = msg.optString("time", ""),
                        ),
                        liveConnected = true,
                    )
            }
            "trade_opened", "trade_closed" -> {
                // Opening or closing a trade refreshes status and strategies. A close also reloads
                // the journal, evaluation and logs for the current period.
                refreshStatusOnly()
                viewModelScope.launch {
                    loadStrategiesOnly()
                    if (msg.optString("type") == "trade_closed") {
                        loadJournalAndEvaluation(state.journal.period, state.journal.periodLabel)
                        loadLogsOnly()
                    }
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // closed is set before the socket closes so that onClosed does not schedule a reconnect.
        // Shutting down the client's dispatcher executor releases its threads, and the framework
        // cancels viewModelScope itself.
        closed = true
        pollJob?.cancel()
        refreshJob?.cancel()
        actionJob?.cancel()
        wsReconnectJob?.cancel()
        webSocket?.close(1000, "activity closed")
        webSocket = null
        direct.close()
        wsClient?.dispatcher?.executorService?.shutdown()
        wsClient = null
    }

    companion object {
        /**
         * Builds AppPrefs and an AstroApi from the given context on each create. The cast is
         * unchecked because this factory produces a MainViewModel whatever class is requested.
         */
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val prefs = AppPrefs(context)
                return MainViewModel(prefs, AstroApi(prefs)) as T
            }
        }
    }
}
