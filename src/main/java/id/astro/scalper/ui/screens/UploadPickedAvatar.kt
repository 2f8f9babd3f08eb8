/*
 * Decodes a picked avatar off the main thread, then passes the string to the upload callback or
 * reports a failure message.
 */
package id.astro.scalper.ui.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPickedAvatar(
    onAvatarUpload: (String) -> Unit,
    onMessage: (String) -> Unit,
    context: Context,
    uri: Uri
) {
    val b64 = withContext(Dispatchers.Default) { decodeAvatarBase64(context, uri) }
    if (b64 != null) onAvatarUpload(b64) else onMessage("Foto terlalu besar / tidak bisa dibaca")
}
