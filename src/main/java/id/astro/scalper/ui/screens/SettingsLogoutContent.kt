/*
 * Renders the logout confirmation body: a title, an explanatory line and two equal-width buttons.
 * Both buttons close the dialog by setting the shared showLogout flag to false, and only the
 * confirm button then calls onLogout.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.ui.theme.AstroColors

/**
 * showLogout is owned by the caller, and this class only ever writes false to it, so opening the
 * dialog is left to other code.
 */
internal class SettingsLogoutContent(
    private val onLogout: () -> Unit,
    private val showLogout: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Column {
            Text("Keluar dari akun?", color = AstroColors.textStrong, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            Text("Sesi lokal akan diakhiri. Data trading tetap tersimpan di server.", color = AstroColors.muted, fontSize = 11.sp)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DialogButton("Batal", false, Modifier.weight(1f)) { showLogout.value = false }
                DialogButton("Keluar", true, Modifier.weight(1f)) {
                    // The flag is cleared before onLogout runs, so the dialog state is already
                    // false when the logout work starts.
                    showLogout.value = false
                    onLogout()
                }
            }
        }
    }
}
