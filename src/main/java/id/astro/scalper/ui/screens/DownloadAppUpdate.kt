/*
 * Downloads an update file while copying progress into downloadProgress, clears downloading once
 * the download ends either way, then validates the file against info.versionCode before storing it
 * in pendingInstall and starting installation.
 */
package id.astro.scalper.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import id.astro.scalper.data.AppUpdateInfo
import id.astro.scalper.data.AppUpdater

import java.io.File

private suspend fun downloadAppUpdate(
    updater: AppUpdater,
    info: AppUpdateInfo,
    downloadProgress: MutableIntState,
    onMessage: (String) -> Unit,
    downloading: MutableState<Boolean>,
    pendingInstall: MutableState<File?>
) {
    runCatching {
        updater.download(info) { downloadProgress.intValue = it }
    }.onSuccess { apk ->
        downloading.value = false
        if (!updater.validateApk(apk, info.versionCode)) { onMessage("File update tidak cocok/rusak. Coba download ulang."); return@onSuccess }
        pendingInstall.value = apk
        // A throw from install is treated the same as a false result, so both lead to the
        // permission message.
        val started = runCatching { updater.install(apk) }.getOrDefault(false)
        if (!started) onMessage("Izinkan instalasi dari ASTRo Scalper, lalu ketuk Update Aplikasi lagi.")
    }.onFailure { downloading.value = false; onMessage("Gagal mengunduh update: ${it.message}") }
}
