// STAND-IN, not the real bot server: answers the app's /api/* calls (also under /w/<worker port>) and
// its /api/ws WebSocket from one in-memory BotState seeded from stubs/bot-seed.json, on 127.0.0.1.
// Needs "Authorization: Bearer <seed token>" (the WebSocket: ?token=); other worker ports answer 404.
package stubs

import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

internal fun jsonReply(code: Int, o: JSONObject) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())

internal fun quietServer() = MockWebServer().also { Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING }

class BotServer(seed: File = File("stubs/bot-seed.json")) {
    val state = BotState(seed)
    val token get() = state.token
    val workerPort get() = state.workerPort
    val account get() = state.account
    val licenseKey get() = state.licenseKey
    val password get() = withState { password }
    var url = ""
        private set
    private val server = quietServer()
    private val sockets = CopyOnWriteArraySet<WebSocket>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "bot-stub-tick").apply { isDaemon = true } }

    init { state.onEvent = { type -> broadcast(jobj("type" to type)) } }

    /** Starts on 127.0.0.1 (a free port unless given) and returns the base URL, e.g. http://127.0.0.1:41234. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "http://127.0.0.1:${server.port}"
        timer.scheduleAtFixedRate({
            runCatching { broadcast(withState { tick() }) }
            while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit
        }, 1, 1, TimeUnit.SECONDS)
        return url
    }

    fun shutdown() {
        timer.shutdownNow()
        sockets.forEach { it.close(1001, "shutdown") }
        server.shutdown()
    }

    // ---- test hooks ------------------------------------------------------------------------------
    /** Opens a trade at the current price (side "BUY" or "SELL") and sends trade_opened on /api/ws. */
    fun openTrade(side: String): Trade = withState { openTrade(side) }
    /** The XAUUSD bid; moving it moves the open trade's P/L, equity, ticks and the last candle. */
    var price: Double
        get() = withState { price }
        set(v) = withState { price = v }
    val equity get() = withState { equity() }
    /** Reads or changes anything else in the state under its lock. */
    fun <T> withState(block: BotState.() -> T): T = synchronized(state) { state.block() }

    private fun broadcast(o: JSONObject) = sockets.forEach { it.send(o.toString()) }

    private val wsListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); sockets -= webSocket }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
    }

    private fun handle(req: RecordedRequest): MockResponse {
        val u = req.requestUrl ?: return jsonReply(400, jobj())
        var path = u.encodedPath
        Regex("/w/(\\d+)(/.*)").matchEntire(path)?.let { m ->
            if (m.groupValues[1].toIntOrNull() != workerPort) return jsonReply(404, jobj("detail" to "no worker on port ${m.groupValues[1]}"))
            path = m.groupValues[2]
        }
        if (path == "/oauth/ctrader" && u.queryParameter("state") == token) {
            withState { brokerConnected = true; connectedAt = nowS(); log("Broker terhubung lewat OAuth") }
            return MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>cTrader terhubung (stand-in).</body></html>")
        }
        if (!path.startsWith("/api/")) return jsonReply(404, jobj("detail" to "Not Found"))
        if (path == "/api/ws") {
            return if (u.queryParameter("token") == token) MockResponse().withWebSocketUpgrade(wsListener)
            else jsonReply(401, jobj("detail" to "invalid token"))
        }
        if (req.getHeader("Authorization") != "Bearer $token") return jsonReply(401, jobj("detail" to "Unauthorized"))
        val body = if (req.method == "POST") runCatching { JSONObject(req.body.readUtf8()) }.getOrElse { JSONObject() } else JSONObject()
        val (code, out) = withState { route("${req.method} ${path.removePrefix("/api")}", u, body) }
        return jsonReply(code, out)
    }

    private fun BotState.route(call: String, u: HttpUrl, b: JSONObject): Pair<Int, JSONObject> {
        fun q(k: String) = u.queryParameter(k)
        fun n(k: String, d: Int) = q(k)?.toIntOrNull() ?: d
        fun ok(vararg x: Pair<String, Any?>) = 200 to jobj("status" to "ok", "ok" to true, *x)
        fun fail(msg: String) = 200 to jobj("status" to "error", "ok" to false, "message" to msg, "error" to msg)
        val s = strat(b.optString("name", q("name") ?: ""))
        return when (call) {
            "GET /status" -> 200 to status()
            "POST /control/start", "POST /control/stop" -> {
                running = call.endsWith("start"); log(if (running) "Bot dijalankan" else "Bot dihentikan"); ok("running" to running)
            }
            "POST /trade/close" -> closeOpen("Manual close")?.let { ok("pnl" to it.pnl) } ?: (409 to jobj("status" to "error", "message" to "Tidak ada posisi terbuka"))
            "POST /trade/be_toggle" -> { breakEven = !breakEven; log("Break-even ${if (breakEven) "aktif" else "mati"}"); ok("active" to breakEven) }
            "POST /trade/trailing" -> { trailing = !trailing; log("Trailing ${if (trailing) "aktif" else "mati"}"); ok("active" to trailing) }
            "GET /strategies" -> 200 to jobj("strategies" to strategies.map { strategyItem(it) })
            "GET /strategy/detail" -> s?.let { 200 to detail(it) } ?: (404 to jobj("detail" to "unknown strategy"))
            "POST /strategies/toggle" -> s?.let { it.active = !it.active; log("${it.label} ${if (it.active) "aktif" else "nonaktif"}"); ok("name" to it.name, "active" to it.active) }
                ?: (404 to jobj("detail" to "unknown strategy"))
            "POST /strategies/config" -> s?.let { st ->
                b.optJSONObject("config")?.let { c -> c.keys().forEach { st.config.put(it, c.get(it)) } }
                log("Parameter ${st.label} disimpan"); ok("config" to st.config)
            } ?: fail("unknown strategy")
            "POST /strategies/reset" -> s?.let { it.config = JSONObject(it.defaults.toString()); ok("config" to it.config) } ?: fail("unknown strategy")
            "GET /strategy" -> 200 to risk
            "POST /strategy/update" -> {
                b.keys().forEach { k ->
                    risk.put(when (k) { "COOLDOWN_AFTER_CLOSE_SEC" -> "cooldown_seconds"; "LOT_XAU" -> ""; else -> k.lowercase() }, b.get(k))
                }
                log("Global risk disimpan"); ok("risk" to risk)
            }
            "GET /candles" -> 200 to candles(n("count", 150))
            "GET /chart/indicators" -> 200 to chartIndicators(q("strategy") ?: strategies.first().name, n("count", 150))
            "GET /chart/exec-markers" -> 200 to markers(n("limit", 300))
            "GET /journal" -> 200 to journal(q("period"))
            "GET /journal/summary" -> 200 to summary(q("period"))
            "GET /journal/evaluation" -> 200 to evaluation(q("period"))
            "GET /journal/transactions" -> 200 to transactions(q("period"))
            "GET /slplus-audit" -> 200 to audit(q("period"), n("limit", 200))
            "GET /news" -> 200 to news()
            "GET /logs" -> 200 to jobj("logs" to logs.takeLast(n("limit", 50)))
            "GET /backtest/config" -> 200 to jobj("config" to backtestConfig)
            "POST /backtest" -> 200 to backtest(b)
            "GET /broker/status" -> 200 to brokerStatus()
            "POST /broker/accounts" -> 200 to brokerAccounts()
            "POST /broker/select" -> accounts.firstOrNull { it.getString("account_id") == b.optString("account_id") }?.let {
                activeAccountId = it.getString("account_id"); connectedAt = nowS(); log("Akun broker dipilih: $activeAccountId"); ok("account_id" to activeAccountId)
            } ?: fail("Akun broker tidak dikenal.")
            "POST /broker/start" -> ok("auth_url" to "$url/oauth/ctrader?state=$token")
            "POST /broker/disconnect" -> { brokerConnected = false; log("Broker diputus"); ok("message" to "Broker diputus.") }
            "GET /settings/credentials" -> 200 to jobj("ok" to true, "active_mode" to credentials.getString("active_mode"),
                "demo" to credBlock("demo"), "live" to credBlock("live"))
            "POST /settings/save_credentials" -> b.optString("mode").takeIf { it == "demo" || it == "live" }?.let { mode ->
                val blk = credentials.getJSONObject(mode)
                listOf("client_id", "client_secret", "access_token", "refresh_token", "account_id").forEach { blk.put(it, b.optString(it)) }
                200 to jobj("ok" to true, "msg" to "Kredensial $mode tersimpan.")
            } ?: fail("mode harus demo atau live")
            "POST /settings/detect_account" ->
                if (b.optString("client_id") != ctraderApp.getString("client_id") || b.optString("access_token") != ctraderApp.getString("access_token")) fail("Token cTrader tidak valid.")
                else accounts.first { it.getBoolean("is_live") == (b.optString("mode") == "live") }.getString("account_id").let {
                    200 to jobj("ok" to true, "account_id" to it, "msg" to "Account terdeteksi: $it")
                }
            "POST /auth/change-password" -> when {
                b.optString("account_id") != account -> fail("Akun tidak dikenal.")
                b.optString("old_password") != password -> fail("Sandi lama salah.")
                else -> { b.optString("new_password").takeIf { it.isNotBlank() }?.let { password = it }; ok("message" to "Data berhasil diubah.") }
            }
            "POST /user/profile" -> if (b.optString("license_key") == licenseKey) ok("avatar" to avatar) else fail("Lisensi tidak dikenal.")
            "POST /user/avatar" -> if (b.optString("license_key") == licenseKey && b.optString("avatar").isNotBlank()) {
                avatar = b.getString("avatar"); ok("message" to "Foto tersimpan.")
            } else fail("Gagal simpan foto")
            else -> 404 to jobj("detail" to "Not Found")
        }
    }

    private fun BotState.credBlock(mode: String) = JSONObject(credentials.getJSONObject(mode).toString()).let { o ->
        o.put("has_data", listOf("client_id", "access_token", "account_id").any { o.optString(it).isNotBlank() })
    }
}
