/*
 * Sends JSON requests over OkHttp to the server URL stored in AppPrefs and returns parsed results.
 * Each public suspend method moves to Dispatchers.IO and, except testServer, funnels through
 * execute or call. call builds the URL with targetUrl and cleanUrl and adds session headers. Any
 * exception, non-success status or 401 yields null, and a 401 also fires onUnauthorized.
 */
package id.astro.scalper.data

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class AstroApi(private val prefs: AppPrefs) {
    private val client = OkHttpClient.Builder()
        .dns(AstroDns)
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Invoked on the IO thread, inside the response handling and before null is returned, so
     * listeners must switch threads themselves for UI work.
     */
    var onUnauthorized: (() -> Unit)? = null

    fun getBaseUrl(): String = prefs.serverUrl

    suspend fun getObject(path: String): JSONObject? = withContext(Dispatchers.IO) {
        runCatching { execute(path, "GET", null) }.getOrNull()
    }

    suspend fun getText(path: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            call(path, "GET", null).use { response ->
                if (response.code == 401) {
                    onUnauthorized?.invoke()
                    null
                } else if (response.isSuccessful) response.body?.string() else null
            }
        }.getOrNull()
    }

    suspend fun postJson(path: String, body: JSONObject): JSONObject? = withContext(Dispatchers.IO) {
        runCatching { execute(path, "POST", body.toString()) }.getOrNull()
    }

    suspend fun postJson(path: String, body: String): JSONObject? = withContext(Dispatchers.IO) {
        runCatching { execute(path, "POST", body) }.getOrNull()
    }

    suspend fun testServer(url: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("${cleanUrl(url)}/api/status")
                .header("Accept", "application/json")
                .build()
            // Sends no session headers and skips worker-port routing, so it only checks that the
            // status endpoint answers with a success code.
            client.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    private fun execute(path: String, method: String, body: String?): JSONObject? {
        return call(path, method, body).use { response ->
            if (response.code == 401) {
                onUnauthorized?.invoke()
                null
            } else if (!response.isSuccessful) {
                null
            } else {
                // JSONObject throws on a body that is not a JSON object; the runCatching in the
                // public callers turns that into null.
                response.body?.string()?.let { JSONObject(it) }
            }
        }
    }

    private fun call(path: String, method: String, body: String?): Response {
        val request = Request.Builder()
            .url(targetUrl(path))
            .header("Accept", "application/json")
            .header("User-Agent", "ASTRoScalper-Native/${Build.VERSION.RELEASE}")

        val token = prefs.sessionToken
        // With a blank token the request carries only Accept and User-Agent, so unauthenticated
        // calls are still made.
        if (token.isNotBlank()) {
            request.header("Authorization", "Bearer $token")
            request.header("X-Device-Id", prefs.deviceId)
            request.header("X-Platform", "android")
        }

        if (method == "POST") {
            // A null body is sent as an empty JSON object.
            request.post((body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
        }

        return client.newCall(request.build()).execute()
    }

    // API paths are routed through "/w/<port>" when a worker port is configured.
    private fun targetUrl(path: String): String {
        // A full URL is used as given, bypassing cleanUrl and the worker route.
        if (path.startsWith("http")) return path
        val base = cleanUrl(prefs.serverUrl)
        val port = prefs.workerPort
        val root = if (port > 0 && path.startsWith("/api/")) "$base/w/$port" else base
        return "$root$path"
    }

    private fun cleanUrl(url: String): String {
        // Trailing slashes are removed so joining with a leading-slash path gives no double slash;
        // a blank value falls back to DEFAULT_SERVER.
        val cleaned = url.trim().trimEnd('/').ifBlank {
            AppPrefs.DEFAULT_SERVER
        }
        return if (cleaned.startsWith("http://") || cleaned.startsWith("https://")) {
            cleaned
        } else {
            "http://$cleaned"
        }
    }
}
