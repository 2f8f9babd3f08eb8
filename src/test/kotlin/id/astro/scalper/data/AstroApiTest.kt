/*
 * Runs AstroApi against a MockWebServer on loopback, with AppPrefs pointed at that server before
 * the client is built. Replies are queued first and served first in, first out. takeRequest hands
 * requests back in arrival order, so each test checks them in the order it made its calls. The
 * worker port and session token on prefs decide the path prefix and the session headers.
 */
package id.astro.scalper.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

/** Where AstroApi sends a request, which headers it adds, and what the caller gets back. */
@RunWith(RobolectricTestRunner::class)
class AstroApiTest {
    private val server = MockWebServer()
    private lateinit var prefs: AppPrefs
    private lateinit var api: AstroApi

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port, and server.url then carries that port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        prefs = AppPrefs(ApplicationProvider.getApplicationContext())
        // This must be set before AstroApi is constructed so that the client targets this server.
        prefs.serverUrl = server.url("/").toString()
        api = AstroApi(prefs)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun ok(body: String = "{\"status\":\"ok\"}") = server.enqueue(MockResponse().setBody(body))

    @Test
    fun workerPortPrefixesOnlyApiPathsAndTokenAddsSessionHeaders() = runBlocking {
        prefs.workerPort = 9101
        prefs.sessionToken = "tok"
        // There is one reply for each of the two calls below, and only the request behind the
        // second reply is checked.
        ok(); ok("{\"status\":\"inactive\",\"message\":\"Lisensi tidak aktif.\"}")
        assertEquals("ok", api.getObject("/api/status")?.optString("status"))
        api.postJson("/public/auth/validate", JSONObject())
        val first = server.takeRequest()
        // A worker port of 9101 turns /api/status into /w/9101/api/status, while the /public path
        // of the second request gets no prefix.
        assertEquals("/w/9101/api/status", first.path)
        assertEquals("Bearer tok", first.getHeader("Authorization"))
        assertEquals(prefs.deviceId, first.getHeader("X-Device-Id"))
        assertEquals("android", first.getHeader("X-Platform"))
        val second = server.takeRequest()
        assertEquals("POST /public/auth/validate", "${second.method} ${second.path}")
        // An empty JSONObject goes out as the body {}.
        assertEquals("{}", second.body.readUtf8())
    }

    @Test
    fun withoutTokenOrPortNoSessionHeadersAndNoPrefix() = runBlocking {
        ok()
        api.getObject("/api/status")
        val request = server.takeRequest()
        assertEquals("/api/status", request.path)
        assertNull(request.getHeader("Authorization"))
        assertNull(request.getHeader("X-Device-Id"))
    }

    @Test
    fun unauthorizedCallsHandlerAndOtherErrorsGiveNull() = runBlocking {
        var calls = 0
        api.onUnauthorized = { calls++ }
        // The 401 is served first and the 500 second. Only the 401 reaches onUnauthorized, so
        // calls stays at 1 after both, and both calls still return null.
        server.enqueue(MockResponse().setResponseCode(401).setBody("{}"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
        assertNull(api.getObject("/api/status"))
        assertEquals(1, calls)
        assertNull(api.postJson("/api/control/start", "{}"))
        assertEquals(1, calls)
    }
}
