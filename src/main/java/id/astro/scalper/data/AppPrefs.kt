/*
 * Stores the app's settings and signed-in account data as typed properties over one private
 * SharedPreferences file. Each getter substitutes a default when its key is absent. Each setter
 * commits its own edit with apply(), so writes are asynchronous and not batched across properties.
 * The server URL is normalized on both read and write. clearAuth drops the account data in one
 * edit, and deviceId derives a short label from the device model and a hashed Android ID.
 */
package id.astro.scalper.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale

class AppPrefs(context: Context) {
    /**
     * The application context backs both the preferences file and the content resolver that
     * deviceId queries.
     */
    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences("astro_scalper", Context.MODE_PRIVATE)

    var serverUrl: String
        get() {
            val fallback = DEFAULT_SERVER
            val saved = (prefs.getString(KEY_SERVER, fallback) ?: "").trimEnd('/')
            // Migrasi: URL lama otomatis dialihkan ke URL default.
            if (saved == LEGACY_DEFAULT_SERVER) return fallback
            // A stored value that is blank after stripping, such as "/", yields DEFAULT_SERVER
            // instead of an empty URL.
            return saved.ifBlank { fallback }
        }
        set(value) {
            val clean = value.trim().trimEnd('/')
            // A blank input stores DEFAULT_SERVER rather than an empty string.
            prefs.edit().putString(KEY_SERVER, clean.ifBlank { DEFAULT_SERVER }).apply()
        }

    /** Skala perbesaran teks APK (UI lebih besar), 1.0–1.3×. */
    var fontScale: Float
        get() = prefs.getFloat(KEY_FONT_SCALE, 1.0f).coerceIn(1.0f, 1.3f)
        set(value) { prefs.edit().putFloat(KEY_FONT_SCALE, value.coerceIn(1.0f, 1.3f)).apply() }

    /**
     * An empty string means no session is stored, and clearAuth returns the token to that state.
     */
    var sessionToken: String
        get() = prefs.getString(KEY_SESSION, "") ?: ""
        set(value) { prefs.edit().putString(KEY_SESSION, value).apply() }

    /** Port worker tersimpan untuk node ini (default 0). */
    var workerPort: Int
        get() = prefs.getInt(KEY_WORKER_PORT, 0)
        set(value) { prefs.edit().putInt(KEY_WORKER_PORT, value).apply() }

    var authAccount: String
        get() = prefs.getString(KEY_ACCOUNT, "") ?: ""
        set(value) { prefs.edit().putString(KEY_ACCOUNT, value).apply() }

    var authName: String
        get() = prefs.getString(KEY_NAME, "") ?: ""
        set(value) { prefs.edit().putString(KEY_NAME, value).apply() }

    var authEmail: String
        get() = prefs.getString(KEY_EMAIL, "") ?: ""
        set(value) { prefs.edit().putString(KEY_EMAIL, value).apply() }

    var authLicenseKey: String
        get() = prefs.getString(KEY_LICENSE, "") ?: ""
        set(value) { prefs.edit().putString(KEY_LICENSE, value).apply() }

    var authPlan: String
        get() = prefs.getString(KEY_PLAN, "") ?: ""
        set(value) { prefs.edit().putString(KEY_PLAN, value).apply() }

    var authExpiry: String
        get() = prefs.getString(KEY_EXPIRY, "") ?: ""
        set(value) { prefs.edit().putString(KEY_EXPIRY, value).apply() }

    /**
     * An absent key reads as "user", so this still returns "user" after clearAuth removes the
     * role.
     */
    var authRole: String
        get() = prefs.getString(KEY_ROLE, "user") ?: ""
        set(value) { prefs.edit().putString(KEY_ROLE, value).apply() }

    var authIsAdmin: Boolean
        get() = prefs.getBoolean(KEY_IS_ADMIN, false)
        set(value) { prefs.edit().putBoolean(KEY_IS_ADMIN, value).apply() }

    /** PIN kunci layar aplikasi aktif? */
    var lockscreenEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCKSCREEN, false)
        set(value) { prefs.edit().putBoolean(KEY_LOCKSCREEN, value).apply() }

    /** PIN kunci layar (disimpan lokal). */
    var authPin: String
        get() = prefs.getString(KEY_PIN, "") ?: ""
        set(value) { prefs.edit().putString(KEY_PIN, value).apply() }

    /** Foto profil (opsional) disimpan sebagai base64. */
    var avatarB64: String
        get() = prefs.getString(KEY_AVATAR_B64, "") ?: ""
        set(value) { prefs.edit().putString(KEY_AVATAR_B64, value).apply() }

    // Bahasa UI; nilai kosong/blank dikembalikan sebagai "".
    var appLanguage: String
        get() = (prefs.getString(KEY_LANGUAGE, "") ?: "").ifBlank { "" }
        set(value) { prefs.edit().putString(KEY_LANGUAGE, value).apply() }

    /**
     * All removals share one editor and one apply(). Server URL, font scale, lockscreen flag, PIN
     * and language survive. workerPort reads 0 again afterwards.
     */
    fun clearAuth() {
        prefs.edit()
            .remove(KEY_SESSION)
            .remove(KEY_ACCOUNT)
            .remove(KEY_NAME)
            .remove(KEY_EMAIL)
            .remove(KEY_LICENSE)
            .remove(KEY_PLAN)
            .remove(KEY_EXPIRY)
            .remove(KEY_ROLE)
            .remove(KEY_IS_ADMIN)
            .remove(KEY_WORKER_PORT)
            .remove(KEY_AVATAR_B64)
            .apply()
    }

    /**
     * The key strings are the names already written to disk, so renaming one makes its stored
     * value unreachable.
     */
    companion object {
        // URL server default.
        // LEGACY_DEFAULT_SERVER = URL lama, otomatis dialihkan ke DEFAULT_SERVER di getter serverUrl.
        const val DEFAULT_SERVER = "https://server.example"
        private const val LEGACY_DEFAULT_SERVER = "https://legacy-server.example"
        private const val KEY_SERVER = "server_url"
        private const val KEY_SESSION = "auth_session"
        private const val KEY_WORKER_PORT = "worker_port"
        private const val KEY_ACCOUNT = "auth_account"
        private const val KEY_NAME = "auth_name"
        private const val KEY_EMAIL = "auth_email"
        private const val KEY_LICENSE = "auth_license"
        private const val KEY_PLAN = "auth_plan"
        private const val KEY_EXPIRY = "auth_expiry"
        private const val KEY_ROLE = "auth_role"
        private const val KEY_IS_ADMIN = "auth_is_admin"
        private const val KEY_LOCKSCREEN = "lockscreen_enabled"
        private const val KEY_PIN = "auth_pin"
        private const val KEY_AVATAR_B64 = "avatar_b64"
        private const val KEY_FONT_SCALE = "font_scale"
        private const val KEY_LANGUAGE = "app_language"
    }

    /**
     * The lazy delegate computes the value once per AppPrefs instance.
     */
    val deviceId: String by lazy {
        // Spaces become hyphens, so a model "Pixel 7" gives the prefix "PIXEL-7".
        val model = Build.MODEL.uppercase(Locale.ROOT).replace(" ", "-")
        // If the lookup throws or returns null or blank, Build.FINGERPRINT is hashed instead.
        val androidId = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty().ifBlank { Build.FINGERPRINT }
        val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so six characters cover the first three
        // digest bytes. The result has the form "PIXEL-7-" plus those six characters.
        val hash = digest.joinToString("") { "%02x".format(it) }.take(6)
        "$model-$hash"
    }
}
