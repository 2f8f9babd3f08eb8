package id.astro.scalper

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import id.astro.scalper.data.AppPrefs
import id.astro.scalper.data.AppUiState
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.CTraderCredentials
import id.astro.scalper.data.CTraderDirect
import id.astro.scalper.data.ProfileState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONObject

class MainViewModel(private val prefs: AppPrefs) : ViewModel() {
    private val api = AstroApi(prefs)
    private val adminBase = "http://203.0.113.10:8080"
    private val direct = CTraderDirect(api) { status, message ->
        setState(
            state.copy(
                ctraderStatus = status,
                ctraderLastMessage = message
            )
        )
    }
    private var pollJob: Job? = null
    private var runtimeStarted = false
    private var statusPolling = false
    private var strategiesPolling = false
    private var webSocket: WebSocket? = null

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return MainViewModel(AppPrefs(context)) as T
                }
            }
        }
    }

    fun testDirectCtrader() {
        setState(state.copy(ctraderStatus = "connecting", ctraderLastMessage = "Mengambil kredensial cTrader..."))
        viewModelScope.launch {
            val body = JSONObject().put("session_token", state.sessionToken).put("platform", "android")
            val data = api.postJson("$adminBase/public/ctrader/session", body)
            if (data == null || data.optString("status") != "ok") {
                setState(state.copy(ctraderStatus = "error", ctraderLastMessage = data?.optString("message")?.ifBlank { null } ?: "Akun cTrader belum terhubung. Hubungkan lewat OAuth terlebih dahulu."))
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
                setState(state.copy(ctraderStatus = "error", ctraderLastMessage = "Kredensial cTrader tidak lengkap."))
                return@launch
            }
            direct.connect(creds)
        }
    }

    fun logout() {
        pollJob?.cancel()
        pollJob = null
        statusPolling = false
        strategiesPolling = false
        webSocket?.close(1000, "logout")
        webSocket = null
        direct.close()
        prefs.clearAuth()
        runtimeStarted = false
        setState(
            state.copy(
                loggedIn = false,
                account = null,
                sessionToken = "",
                profile = ProfileState(
                    deviceId = prefs.deviceId
                )
            )
        )
    }

    fun setLockscreenEnabled(enabled: Boolean) {
        if (enabled && prefs.authPin.isBlank()) {
            showMessage("Atur PIN dulu lewat Ubah Sandi.")
            return
        }
        prefs.lockscreenEnabled = enabled
        setState(state.copy(lockscreenEnabled = enabled))
    }

    fun verifyPin(pin: String): Boolean {
        return pin.isNotBlank() && prefs.authPin.isNotBlank() && pin == prefs.authPin
    }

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
                        setState(state.copy(hasPin = true))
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
        val key = prefs.authLicenseKey
        if (key.isBlank() || !state.loggedIn) return
        viewModelScope.launch {
            val resp = try {
                val body = JSONObject().put("license_key", key)
                api.postJson("/api/user/profile", body)
            } catch (_: Throwable) { null }
            if (resp?.optString("status") != "ok") return@launch
            val av = resp.optString("avatar") ?: ""
            if (av.isNotBlank() && av != state.profile.avatarB64) {
                prefs.avatarB64 = av
                setState(state.copy(profile = state.profile.copy(avatarB64 = av)))
            }
        }
    }

    // Simpan foto profil ke server via license_key + avatar base64
    fun uploadAvatar(base64: String) {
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
                setState(state.copy(profile = state.profile.copy(avatarB64 = base64)))
                showMessage("Foto profil berhasil disimpan!")
            } else {
                showMessage(resp.optString("message", "Gagal simpan foto"))
            }
        }
    }

}
