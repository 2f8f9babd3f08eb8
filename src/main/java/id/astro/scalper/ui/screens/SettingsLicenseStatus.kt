/*
 * Shows profile license fields as six label/value rows built from ProfileState, with fallbacks for
 * blank fields. Each row puts the label left and the value right.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.astro.scalper.data.ProfileState
import id.astro.scalper.ui.theme.AstroColors

/** Status lisensi — label/value rows. */
@Composable
internal fun LicenseStatus(profile: ProfileState) {
    Text("\uD83D\uDD16 Status Lisensi", color = AstroColors.green, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    // Lisensi and Berlaku s/d fall back to "-". Tipe falls back to profile.license, which may
    // itself be blank. Status reads "Aktif" only for a non-blank licenseKey, so licenseKey ""
    // shows "-" for both Lisensi and Status.
    listOf(
        "Nama" to profile.name,
        "Email" to profile.email,
        "Lisensi" to profile.licenseKey.ifBlank { "-" },
        "Tipe" to profile.plan.ifBlank { profile.license },
        "Berlaku s/d" to profile.expiry.ifBlank { "-" },
        "Status" to if (profile.licenseKey.isNotBlank()) "Aktif" else "-"
    ).forEach { (k, v) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
            Text(k, color = AstroColors.muted, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // One line with an ellipsis keeps each row a single line however long the value is.
            Text(
                v,
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
