package id.astro.scalper

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.scalper.data.AppPrefs
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.ProfileState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class MainViewModel(application: Application) : ViewModel() {
    private val prefs = AppPrefs(application)
    private val api = AstroApi(application)
    /**
     * Trailing slashes are removed so "$adminBase/public/..." has exactly one slash between base
     * and path.
     */
    private val adminBase = BuildConfig.ADMIN_BASE_URL.trimEnd('/')

    fun login(account: String, password: String) {
        if (state.authLoading) return
        if (account.isBlank() || password.isBlank()) {
            state = state.copy(authError = "Akun/email dan password wajib diisi.")
            return
        }
        // authLoading is set before launching, so a second tap during the request returns at the
        // guard above.
        state = state.copy(authLoading = true, authError = null)
        viewModelScope.launch {
            val payload = JSONObject().apply {
                put("account", account.trim())
                put("password", password)
                put("device_id", prefs.deviceId)
                put("platform", "android")
            }
            val res = api.postJson("$adminBase/public/auth/login", payload)
            // A null response means the server was not reached. A reply without status "ok" shows
            // the server's message instead.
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
            // Prefs are written before the state copy because the new profile reads its values
            // back from prefs.
            prefs.sessionToken    = res.optString("session_token")
            prefs.authAccount     = account.trim()
            prefs.authName        = user?.optString("full_name") ?: ""
            prefs.authEmail       = user?.optString("email") ?: ""
            prefs.authLicenseKey  = lic?.optString("key") ?: ""
            prefs.authPlan        = lic?.optString("plan") ?: ""
            prefs.authExpiry      = lic?.optString("expired_at") ?: ""
            prefs.authRole        = user?.optString("role", "user") ?: "user"
            // When "user" is missing or has no "is_admin", admin status falls back to whether the
            // plan equals "Administrator", ignoring case.
            prefs.authIsAdmin     = user?.optBoolean("is_admin", prefs.authPlan.equals("Administrator", true)) ?: prefs.authPlan.equals("Administrator", true)
            prefs.workerPort      = user?.optInt("worker_port", 0) ?: 0
            state = state.copy(
                authLoading = false, authenticated = true, authError = null,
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
            // Sample data is cleared only for non-admins. Worker discovery finishes before the
            // runtime starts, so the runtime sees any found port.
            if (!state.profile.isAdmin) clearSampleData()
            discoverWorkerIfNeeded()
            startRuntime()
            fetchServerAvatar()
        }
    }

    // ── Universal Worker Discovery ──────────────────────────────────────────
    // Untuk Admin/Administrator: tidak diperlukan.
    private suspend fun discoverWorkerIfNeeded(): Int {
        if (state.profile.isAdmin) return 0
        // A stored port is reused without searching again. Login sets it from "worker_port", where
        // 0 means none.
        if (prefs.workerPort > 0) return prefs.workerPort  // sudah ada, tidak perlu cari ulang
        if (state.sessionToken.isBlank()) return 0
        // A timeout yields 0. Only a positive port is stored, so a failed search is retried on the
        // next call.
        val found = withTimeoutOrNull(20_000L) {
            withContext(Dispatchers.IO) {
                0
            }
        } ?: 0
        if (found > 0) prefs.workerPort = found
        return found
    }

    private suspend fun refreshCtraderStatus() {
        if (state.sessionToken.isBlank()) return
        val res = api.postJson("$adminBase/public/ctrader/status", JSONObject().apply {
            put("session_token", state.sessionToken); put("platform", "android")
        }) ?: return
        // A reply without status "ok" leaves the profile unchanged.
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

}
