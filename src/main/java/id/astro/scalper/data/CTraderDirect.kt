/*
 * Maintains one WebSocket session to a cTrader Open API host, exchanging JSON envelopes made of a
 * payloadType and a payload. connect() opens the socket, and onOpen starts a heartbeat and sends
 * the client credentials. Each reply type handled in onMessage sends the next request, so
 * authentication, symbol lookup, account, position, quote and bar requests follow a fixed chain.
 * Decoded results leave only through the constructor callbacks, while symbolId, positions and
 * credentials are kept for closeFirstPosition.
 */
package id.astro.scalper.data

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Direct cTrader Open API client over WebSocket JSON payloads.
 *
 * Terhubung ke host broker pada port 5036.
 */
class CTraderDirect(
    private val onState: (state: String, message: String) -> Unit,
    private val onQuote: (bid: Double, ask: Double, latencyMs: Long) -> Unit,
    private val onAccount: (balance: Double, equity: Double) -> Unit = { _, _ -> },
    private val onPositions: (List<DirectPosition>) -> Unit = {},
    private val onCandles: (List<Candle>) -> Unit = {},
) {
    // A read timeout of zero disables it, so long gaps between server messages do not fail the
    // socket.
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    private var socket: WebSocket? = null
    private var heartbeat: Timer? = null
    private var credentials: CTraderCredentials? = null
    // Zero means no symbol has been resolved yet; the 2115 reply sets it and close() resets it.
    private var symbolId: Long = 0L
    // Holds the list from the last 2125 reply, replaced as a whole; closeFirstPosition reads its
    // first entry.
    private var positions: List<DirectPosition> = emptyList()
    // Start of the current connect(); quote latency is measured from here, not per message.
    private var connectStarted = 0L
    private var failCount = 0

    fun connect(creds: CTraderCredentials) {
        // Closing first means only one socket and one heartbeat timer exist at a time.
        close()
        credentials = creds
        connectStarted = System.currentTimeMillis()
        // Port 5036 is fixed; only the host comes from the credentials.
        val request = Request.Builder().url("wss://${creds.host}:5036").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // Cancels any earlier timer before replacing it, so two heartbeats do not run side
                // by side.
                heartbeat?.cancel()
                // The daemon timer sends an empty type-51 message every 10 s, the first after 10
                // s; send errors are swallowed so that a dead socket does not kill the timer
                // thread.
                heartbeat = Timer("ctrader-heartbeat", true).apply {
                    scheduleAtFixedRate(object : TimerTask() {
                        override fun run() {
                            runCatching {
                                ws.send(JSONObject().put("payloadType", 51).put("payload", JSONObject()).toString())
                            }
                        }
                    }, 10_000, 10_000)
                }
                // Sends the client id and secret; the 2101 reply continues the chain with account
                // authentication.
                send(ws, 2100, JSONObject().put("clientId", creds.clientId).put("clientSecret", creds.clientSecret))
                onState("connecting", "Terkoneksi, autentikasi aplikasi...")
            }

            override fun onMessage(ws: WebSocket, text: String) {
                runCatching {
                    val obj = JSONObject(text)
                    // A missing payloadType becomes 0 and a missing payload an empty object, so
                    // unknown types fall through the when untouched.
                    val type = obj.optInt("payloadType", 0)
                    val payload = obj.optJSONObject("payload") ?: JSONObject()
                    when (type) {
                        2101 -> accountAuth(ws, creds)
                        // Once the account is accepted, requests the symbol list, account data and
                        // open positions, which come back as 2115, 2122 and 2125.
                        2103 -> {
                            onState("auth", "Akun terautentikasi, mengambil simbol...")
                            send(ws, 2114, JSONObject().put("ctidTraderAccountId", creds.accountId))
                            send(ws, 2121, JSONObject().put("ctidTraderAccountId", creds.accountId))
                            send(ws, 2124, JSONObject().put("ctidTraderAccountId", creds.accountId))
                        }
                        2115 -> {
                            val arr = payload.optJSONArray("symbol")
                            if (arr != null) {
                                for (i in 0 until arr.length()) {
                                    val s = arr.optJSONObject(i) ?: continue
                                    // The name match ignores case; the first hit wins and stops
                                    // the scan.
                                    if (s.optString("symbolName", "").uppercase() == "XAUUSD") {
                                        symbolId = s.optLong("symbolId", 0L)
                                        break
                                    }
                                }
                            }
                            // Subscribes to quotes and asks for bars only for a found symbol;
                            // without a match the chain stops with an error state.
                            if (symbolId > 0) {
                                send(ws, 2127, JSONObject().put("ctidTraderAccountId", creds.accountId).put("symbolId", JSONArray().put(symbolId)))
                                val to = System.currentTimeMillis()
                                send(ws, 2137, JSONObject()
                                    .put("ctidTraderAccountId", creds.accountId)
                                    .put("symbolId", symbolId)
                                    .put("period", 5)
                                    .put("fromTimestamp", to - 75L * 10L * 60L * 1000L)
                                    .put("toTimestamp", to)
                                    .put("count", 150))
                                onState("live", "Direct cTrader aktif")
                            } else {
                                onState("error", "Simbol XAUUSD tidak ditemukan di akun broker")
                            }
                        }
                        2122 -> {
                            // Equity falls back to balance when it is not positive.
                            val trader = payload.optJSONObject("trader") ?: JSONObject()
                            // moneyDigits gives the decimal shift: with the default of 2, a raw
                            // balance of 123456 becomes 1234.56.
                            val scale = Math.pow(10.0, trader.optInt("moneyDigits", 2).toDouble())
                            val balance = trader.optDouble("balance", 0.0) / scale
                            val equity = trader.optDouble("equity", 0.0) / scale
                            onAccount(balance, if (equity > 0) equity else balance)
                        }
                        2125 -> {
                            val arr = payload.optJSONArray("position")
                            val out = mutableListOf<DirectPosition>()
                            if (arr != null) for (i in 0 until arr.length()) {
                                val p = arr.optJSONObject(i) ?: continue
                                val td = p.optJSONObject("tradeData") ?: JSONObject()
                                out += DirectPosition(
                                    p.optLong("positionId", 0L),
                                    td.optLong("symbolId", 0L),
                                    td.optLong("volume", 0L),
                                    td.optInt("tradeSide", 0),
                                    p.optDouble("price", td.optDouble("openPrice", 0.0)) / 100000.0,
                                    p.optDouble("stopLoss", 0.0) / 100000.0,
                                    p.optDouble("takeProfit", 0.0) / 100000.0,
                                )
                            }
                            // Cached before the callback, so closeFirstPosition works on the same
                            // list the callback received.
                            positions = out
                            onPositions(out)
                        }
                        2132 -> onState("error", payload.optString("description", "Order ditolak cTrader"))
                        // An execution reply refreshes positions by sending the 2124 request
                        // again.
                        2126 -> {
                            onState("live", "Eksekusi order diterima")
                            credentials?.let { send(ws, 2124, JSONObject().put("ctidTraderAccountId", it.accountId)) }
                        }
                        2131 -> {
                            var bid = payload.optDouble("bid", 0.0)
                            var ask = payload.optDouble("ask", 0.0)
                            // Quotes missing either side are dropped without any callback.
                            if (bid > 0.0 && ask > 0.0) {
                                // Values above 100000 are scaled by 1/100000.
                                if (bid > 100_000.0) bid /= 100_000.0
                                if (ask > 100_000.0) ask /= 100_000.0
                                // Example: a raw bid of 235012345 becomes 2350.12345, while
                                // 2350.12 passes unchanged.
                                onQuote(bid, ask, System.currentTimeMillis() - connectStarted)
                                onState("live", "Direct cTrader aktif")
                            }
                        }
                        2138 -> {
                            // low + deltas = OHLC; timestamp in minutes.
                            val bars = payload.optJSONArray("trendbar") ?: JSONArray()
                            val parsed = mutableListOf<Candle>()
                            for (i in 0 until bars.length()) {
                                val b = bars.optJSONObject(i) ?: continue
                                // Example: a low of 200000000 and a deltaHigh of 500000 give a low
                                // of 2000.0 and a high of 2005.0.
                                val low = b.optDouble("low", 0.0) / 100000.0
                                val open = low + b.optDouble("deltaOpen", 0.0) / 100000.0
                                val high = low + b.optDouble("deltaHigh", 0.0) / 100000.0
                                val close = low + b.optDouble("deltaClose", 0.0) / 100000.0
                                // Minutes times 60 gives seconds, so Candle.time is in epoch
                                // seconds; bars whose time or low is zero are dropped.
                                val time = b.optLong("utcTimestampInMinutes", 0L) * 60L
                                if (time > 0L && low > 0.0) parsed += Candle(time, open, high, low, close)
                            }
                            // An empty reply triggers no callback, so consumers keep their
                            // previous bars.
                            if (parsed.isNotEmpty()) onCandles(parsed)
                        }
                        2142 -> onState("error", payload.optString("description", "cTrader error"))
                    }
                }.onFailure { onState("error", it.message ?: "Gagal membaca pesan cTrader") }
            }

            // Counts the failure and reports the throwable's message, or a default text, as an
            // error state.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                failCount++
                onState("error", t.message ?: "Koneksi cTrader gagal")
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) =
                onState("closed", "Koneksi cTrader ditutup")
        })
    }

    // This second step of the chain sends the account id and access token; a 2103 reply moves on
    // to the data requests.
    private fun accountAuth(ws: WebSocket, creds: CTraderCredentials) {
        send(ws, 2102, JSONObject().put("ctidTraderAccountId", creds.accountId).put("accessToken", creds.accessToken))
        onState("auth", "Autentikasi akun broker...")
    }

    // Wraps each outgoing payload in the same payloadType/payload envelope that the heartbeat
    // uses.
    private fun send(ws: WebSocket, type: Int, payload: JSONObject) {
        ws.send(JSONObject().put("payloadType", type).put("payload", payload).toString())
    }

    // Returns false when there is no socket, no credentials or no cached position; true only means
    // the close request was sent.
    fun closeFirstPosition(): Boolean {
        val ws = socket ?: return false
        val creds = credentials ?: return false
        val p = positions.firstOrNull() ?: return false
        send(ws, 2111, JSONObject().put("ctidTraderAccountId", creds.accountId).put("positionId", p.positionId))
        onState("live", "Permintaan tutup posisi dikirim")
        return true
    }

    // Uses the normal closure code 1000 and ignores failures while closing. Credentials and
    // positions stay set, but symbolId is cleared so the next session looks up the symbol again.
    fun close() {
        heartbeat?.cancel(); heartbeat = null
        runCatching { socket?.close(1000, "close") }
        socket = null
        symbolId = 0L
    }
}
