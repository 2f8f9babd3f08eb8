/*
 * Opens the image at the URI, decodes it to a bitmap and returns compressAvatarBitmap's string, or
 * null on any failure.
 */
package id.astro.scalper.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

fun decodeAvatarBase64(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input)
    }?.let { compressAvatarBitmap(it) }
}.getOrNull()
