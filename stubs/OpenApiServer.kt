// STAND-IN, not the broker's real Open API: JSON frames {payloadType, payload} over a TLS WebSocket on
// 127.0.0.1:[port] (default 5036, the port CTraderDirect dials), answering the payload types CTraderDirect
// sends from the bot stand-in's account state (balance, equity, open trade, price, candles). Prices are sent
// x1e5 and money x10^moneyDigits, as CTraderDirect reads them. Its certificate (127.0.0.1/localhost, signed
// by a root made here) is made when this object is built; trustInThisJvm() makes this JVM's default trust
// (javax.net.ssl.trustStore) accept it.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class OpenApiServer(private val bot: BotServer, private val port: Int = 5036) {
    val root: HeldCertificate = HeldCertificate.Builder().certificateAuthority(0).commonName("Astro stand-in root").build()
    private val cert = HeldCertificate.Builder().commonName("127.0.0.1").addSubjectAlternativeName("127.0.0.1")
        .addSubjectAlternativeName("localhost").signedBy(root).build()
    private val server = quietServer()
    /** Authorised account id per socket (0 = only the application is authorised, absent = nothing yet). */
    private val sessions = ConcurrentHashMap<WebSocket, Long>()
    private val spots = ConcurrentHashMap.newKeySet<WebSocket>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "openapi-stub-spots").apply { isDaemon = true } }
    private val app get() = bot.state.ctraderApp
    val clientId: String get() = app.getString("client_id")
    val clientSecret: String get() = app.getString("client_secret")
    val accessToken: String get() = app.getString("access_token")
    /** The bot's active broker account, as CTraderCredentials.accountId. */
    val accountId: Long get() = bot.withState { activeAccountId.toLong() }

    /** Starts and returns the address, wss://127.0.0.1:[port]. */
    fun start(): String {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert, root.certificate).build().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        // This stub sends a spot event to each subscribed socket every second, whether or not the
        // price moved. The cTrader Open API sends them as quotes change.
        timer.scheduleAtFixedRate({
            runCatching { spots.forEach { ws -> spot(ws) } }
            while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit
        }, 1, 1, TimeUnit.SECONDS)
        return "wss://127.0.0.1:$port"
    }

    fun shutdown() {
        timer.shutdownNow()
        sessions.keys.forEach { it.close(1001, "shutdown") }
        server.shutdown()
    }

    /** Writes a PKCS12 trust store holding [root] and makes it this JVM's default trust (the javax.net.ssl.trustStore properties). */
    fun trustInThisJvm(): File {
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("astro-stub-root", root.certificate) }
        val file = File.createTempFile("astro-stub-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { ks.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return file
    }

    private fun send(ws: WebSocket, type: Int, payload: JSONObject) = ws.send(jobj("payloadType" to type, "payload" to payload).toString())
    private fun err(ws: WebSocket, type: Int, code: String, text: String) = send(ws, type, jobj("errorCode" to code, "description" to text))
    private fun px(p: Double) = Math.round(p * 100_000)

    private fun spot(ws: WebSocket) = bot.withState {
        send(ws, 2131, jobj("ctidTraderAccountId" to sessions[ws], "symbolId" to XAU, "bid" to px(price), "ask" to px(ask), "timestamp" to System.currentTimeMillis()))
    }

    private val listener = object : WebSocketListener() {
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); forget(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return
            bot.withState { answer(webSocket, o.optInt("payloadType"), o.optJSONObject("payload") ?: JSONObject()) }
        }
    }

    private fun forget(ws: WebSocket) { sessions.remove(ws); spots.remove(ws) }

    private fun BotState.answer(ws: WebSocket, type: Int, p: JSONObject) {
        val acc = p.optLong("ctidTraderAccountId")
        val ids = accounts.map { it.getString("account_id").toLong() }
        when {
            type == 51 -> Unit
            type == 2100 -> if (p.optString("clientId") == clientId && p.optString("clientSecret") == clientSecret) {
                sessions[ws] = 0L; send(ws, 2101, JSONObject())
            } else err(ws, 2142, "CH_CLIENT_AUTH_FAILURE", "Aplikasi cTrader tidak dikenal")
            type == 2102 -> if (sessions[ws] == null) err(ws, 2142, "CH_CLIENT_NOT_AUTHENTICATED", "Aplikasi belum terautentikasi")
                else if (p.optString("accessToken") != accessToken || acc !in ids) err(ws, 2142, "CH_ACCESS_TOKEN_INVALID", "Token atau akun tidak valid")
                else { sessions[ws] = acc; send(ws, 2103, jobj("ctidTraderAccountId" to acc)) }
            // Here one socket holds only one authorised account, because a later account auth
            // replaces the stored id. The cTrader Open API lets one connection authorise several
            // accounts.
            sessions[ws] != acc || acc == 0L -> err(ws, 2142, "ACCOUNT_NOT_AUTHORIZED", "Akun $acc belum terautentikasi")
            else -> reply(ws, type, p, acc, acc.toString() == activeAccountId)
        }
    }

    private fun BotState.reply(ws: WebSocket, type: Int, p: JSONObject, acc: Long, active: Boolean) {
        val head = "ctidTraderAccountId" to acc
        when (type) {
            2114 -> send(ws, 2115, jobj(head, "symbol" to listOf(jobj("symbolId" to 1, "symbolName" to "EURUSD"), jobj("symbolId" to XAU, "symbolName" to "XAUUSD"))))
            2121 -> {
                val bal = if (active) balance() else accounts.first { it.getString("account_id") == acc.toString() }.getDouble("balance")
                // ProtoOATrader in the cTrader Open API has no equity field; this stub adds one.
                send(ws, 2122, jobj(head, "trader" to jobj(head, "balance" to Math.round(bal * 100), "equity" to Math.round((if (active) equity() else bal) * 100), "moneyDigits" to 2)))
            }
            2124 -> send(ws, 2125, jobj(head, "position" to listOfNotNull(open?.takeIf { active }?.let {
                jobj("positionId" to it.id, "price" to px(it.entry), "stopLoss" to px(it.sl), "takeProfit" to px(it.tp),
                    "tradeData" to jobj("symbolId" to XAU, "volume" to Math.round(it.lots * 10_000), "tradeSide" to if (it.sign > 0) 1 else 2,
                        "openPrice" to px(it.entry), "openTimestamp" to it.openTs * 1000))
            })))
            2127 -> { spots += ws; send(ws, 2128, jobj(head)) }
            // This stub ignores the request's symbolId, time range and period: it returns the last
            // count five-minute XAUUSD bars, echoes the period back and fixes volume at 100. The
            // cTrader Open API answers ProtoOAGetTrendbarsReq for the requested symbol, period and
            // fromTimestamp/toTimestamp, with real tick volumes.
            2137 -> send(ws, 2138, jobj(head, "symbolId" to XAU, "period" to p.optInt("period", 5), "trendbar" to bars().takeLast(p.optInt("count", 150)).map { b ->
                jobj("low" to px(b[3]), "deltaOpen" to px(b[1]) - px(b[3]), "deltaHigh" to px(b[2]) - px(b[3]), "deltaClose" to px(b[4]) - px(b[3]),
                    "utcTimestampInMinutes" to b[0].toLong() / 60, "volume" to 100)
            }))
            // This stub ignores the requested volume and always closes the whole position. In the
            // cTrader Open API, ProtoOAClosePositionReq carries a volume and can close part of a
            // position.
            2111 -> if (active && open?.id == p.optLong("positionId")) {
                val t = closeOpen("Ditutup lewat cTrader")!!
                send(ws, 2126, jobj(head, "executionType" to "ORDER_FILLED", "position" to jobj("positionId" to t.id, "positionStatus" to "POSITION_STATUS_CLOSED")))
            } else err(ws, 2132, "POSITION_NOT_FOUND", "Posisi ${p.optLong("positionId")} tidak ditemukan")
        }
    }

    private companion object { const val XAU = 41L }
}
