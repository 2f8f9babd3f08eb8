// STAND-IN, not the real licence server: answers the app's /public/auth/login, /public/auth/validate,
// /public/ctrader/status and /public/ctrader/session on 127.0.0.1 and refuses every one of them
// (login and ctrader/*: a status other than "ok" with a message; validate: "inactive" with a message).
// Nothing makes it accept: tests start behind the licence check, with the prefs a successful login leaves.
package stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class LicenceServer {
    private val server = quietServer()

    /** Starts on 127.0.0.1:[port] (tests point the app here with -Dastro.adminBaseUrl) and returns the base URL. */
    fun start(port: Int = 18090): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
                "/public/auth/login" -> refuse("refused", "Login ditolak: lisensi tidak aktif.")
                "/public/auth/validate" -> refuse("inactive", "Lisensi tidak aktif. Silakan hubungi admin.")
                "/public/ctrader/status", "/public/ctrader/session" -> refuse("refused", "Lisensi tidak aktif: akun cTrader tidak tersedia.")
                else -> jsonReply(404, jobj("detail" to "Not Found"))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    fun shutdown() = server.shutdown()

    private fun refuse(status: String, message: String) = jsonReply(200, jobj("status" to status, "message" to message))
}
