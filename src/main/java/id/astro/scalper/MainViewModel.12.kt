package id.astro.scalper

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import id.astro.scalper.data.AppPrefs
import id.astro.scalper.data.AppUiState
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.AstroDns
import id.astro.scalper.data.CTraderDirect
import id.astro.scalper.data.DashboardState
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class MainViewModel(
    private val prefs: AppPrefs,
    val api: AstroApi,
    private val direct: CTraderDirect,
) : ViewModel() {
    companion object {
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val prefs = AppPrefs(context.applicationContext)
                return MainViewModel(prefs, AstroApi(prefs), CTraderDirect(prefs)) as T
            }
        }
    }

    private var pollJob: Job? = null
    private var refreshJob: Job? = null
    private var actionJob: Job? = null

    private var wsClient: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    private var wsReconnectJob: Job? = null
    private var wsConnected = false
    private var closed = false

    private fun startCountdown() {
        viewModelScope.launch {
            while (isActive) {
                delay(1000)
                val d = state.dashboard
                // The candle countdown wraps to a new 5-minute candle.
                val n = if (d.candleRemainingSec <= 1) 300 else d.candleRemainingSec - 1
                // The cooldown stops at zero instead of going negative.
                val cooldownN = (d.cooldownRemainingSec - 1).coerceAtLeast(0)
                // For example, 125 s shows as "02:05".
                val mm = n / 60
                val ss = n % 60
                val txt = String.format(java.util.Locale.US, "%02d:%02d", mm, ss)
                setState(
                    state.copy(
                        dashboard = d.copy(
                            candleRemainingSec = n,
                            cooldownRemainingSec = cooldownN,
                            countdownText = txt,
                        ),
                    ),
                )
            }
        }
    }

    private fun connectWebSocket() {
        if (closed) return
        // Any exception here, such as an invalid URL rejected by Request.Builder, schedules a
        // retry instead of propagating.
        runCatching {
            // The previous socket is closed first so that only one listener keeps feeding ticks
            // into state.
            webSocket?.close(1000, "reconnect")
            webSocket = null
            wsConnected = false
            // Only the scheme changes. The trailing slash is trimmed so the path does not produce
            // "//".
            val base = api.baseUrl
                .replaceFirst("https://", "wss://")
                .replaceFirst("http://", "ws://")
                .trimEnd('/')
            // One client is built lazily and reused across reconnects. A read timeout of 0
            // disables it for the idle socket, and 20-second pings detect dead connections
            // instead.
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
            // Without a session token, the socket connects with no query string.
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
                    // Ticks carry only a few fields, so a status refresh 300 ms after opening
                    // fills in the rest.
                    scheduleStatusCatchUp()
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val data = runCatching { JSONObject(text) }.getOrNull() ?: return
                    // OkHttp calls this on its own thread, so state is updated inside
                    // viewModelScope.
                    viewModelScope.launch { applyWsTick(data) }
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    wsConnected = false
                    scheduleWsReconnect()
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    wsConnected = false
                    // onFailure has no check here because scheduleWsReconnect checks closed
                    // itself.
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
        // Drops any pending retry so it cannot race the fresh connection.
        wsReconnectJob?.cancel()
        webSocket?.close(1000, "server changed")
        webSocket = null
        wsConnected = false
        connectWebSocket()
    }

    private fun scheduleWsReconnect() {
        if (closed) return
        // Repeated failures collapse into a single pending attempt.
        wsReconnectJob?.cancel()
        wsReconnectJob = viewModelScope.launch {
            delay(2500)
            // Skipped if a connection opened in the meantime.
            if (!closed && !wsConnected) connectWebSocket()
        }
    }

    private fun scheduleStatusCatchUp() {
        viewModelScope.launch {
            delay(300)
            refreshStatusOnly()
        }
    }

    suspend fun applyWsTick(msg: JSONObject) {
        when (msg.optString("type")) {
            "tick" -> {
                val d = state.dashboard
                val equity = msg.optDouble("equity", d.equity)
                val dailyTotal = msg.optDouble("daily_pnl_total", d.dailyProfit)
                val pnlOpen = msg.optDouble("pnl", d.tradePnl ?: 0.0)
                val pnlTrade = msg.optDouble("trade_pnl", pnlOpen)
                // Trade-specific quotes win over plain ask/bid, which in turn win over the current
                // value.
                val ask = msg.optDouble("trade_ask", msg.optDouble("ask", d.ask))
                val bid = msg.optDouble("trade_bid", msg.optDouble("bid", d.bid))
                val budget = d.dailyBudget
                // With a budget of 100, a day total of -30 leaves 70 with an effective budget of
                // 100. A total of +20 gives 120 for both.
                val budgetLeft = Math.max(0.0, budget + dailyTotal)
                // Profit of the day extends the budget; losses do not shrink it here.
                val effectiveBudget = budget + Math.max(0.0, dailyTotal)
                // Stays 0 when no budget is set, avoiding division by zero.
                val dailyPct = if (budget > 0.0) dailyTotal / budget * 100.0 else 0.0
                // Non-positive prices keep the previous quote, and tradePnl is frozen while
                // noTrade is set.
                setState(
                    state.copy(
                        dashboard = d.copy(
                            equity = equity,
                            dailyProfit = dailyTotal,
                            dailyProfitPct = dailyPct,
                            budgetLeft = budgetLeft,
                            effectiveBudget = effectiveBudget,
                            totalProfit = equity - d.initialDeposit,
                            ask = if (ask > 0) ask else d.ask,
                            bid = if (bid > 0) bid else d.bid,
                            tradePnl = if (d.noTrade) d.tradePnl else pnlTrade,
                            serverTime = msg.optString("time", ""),
                        ),
                        wsLive = true,
                    ),
                )
            }
            "trade_opened", "trade_closed" -> {
                refreshStatusOnly()
                viewModelScope.launch {
                    loadStrategiesOnly()
                    // Journal and logs are reloaded only when a trade closes.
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
        // Set before closing the socket so that onClosed and any pending retry see it and do not
        // reconnect.
        closed = true
        pollJob?.cancel()
        refreshJob?.cancel()
        actionJob?.cancel()
        wsReconnectJob?.cancel()
        webSocket?.close(1000, "activity closed")
        webSocket = null
        direct.close()
        // Releases the client's dispatcher threads so they do not outlive the ViewModel.
        wsClient?.dispatcher?.executorService?.shutdown()
        wsClient = null
    }

}
