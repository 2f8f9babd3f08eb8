/*
 * Shows the lockscreen setting as a label, a status line and a switch, followed by a button that
 * opens the password change. The caller owns all the state: the switch reflects lockscreenEnabled
 * and only reports changes through callbacks. Turning the lock on without a PIN goes to the
 * password screen instead. The composable emits a Row, a Spacer and a button as siblings, so their
 * stacking depends on the parent layout.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.ui.theme.AstroColors

@Composable
internal fun LockscreenSettingsRow(
	onOpenChangePassword: () -> Unit,
	lockscreenEnabled: Boolean,
    hasPin: Boolean,
    onLockscreenToggle: (Boolean) -> Unit
) {
	Row(
		modifier = Modifier.fillMaxWidth(),
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically
	) {
		// Weight 1 lets the text column take all width the switch leaves, so the switch stays at
		// the row's end.
		Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
			Text("Lockscreen", color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
			Spacer(Modifier.height(2.dp))
            // The enabled state is checked first, so with lockscreenEnabled true the first line
            // shows even when hasPin is false; false/true gives the second line and false/false
            // gives the third.
            Text(
                if (lockscreenEnabled) "PIN diminta saat aplikasi dibuka kembali."
                else if (hasPin) "Aktifkan untuk meminta PIN saat aplikasi dibuka kembali."
                else "Atur PIN dulu lewat Ubah Sandi, lalu aktifkan.",
                color = AstroColors.muted, fontSize = 11.sp, lineHeight = 15.sp
            )
		}
        Spacer(Modifier.width(10.dp))
        // checked comes only from the parameter, so the toggle changes visually only after the
        // caller updates lockscreenEnabled.
        Switch(
            checked = lockscreenEnabled,
            onCheckedChange = {
                // Enabling without a PIN sends the user to set one first
                if (it && !hasPin) onOpenChangePassword() else onLockscreenToggle(it)
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = AstroColors.green,
                uncheckedThumbColor = Color(0xFF9AA3AF),
                uncheckedTrackColor = Color(0xFF2A3038),
                uncheckedBorderColor = Color(0xFF4A5058)
            )
        )
	}
    // These follow the Row directly in the caller's scope.
    Spacer(Modifier.height(10.dp))
    // Uses the same callback as the switch's no-PIN path, so both lead to the screen where a PIN
    // is set.
    DialogButton(
        text = "Ubah Sandi",
        false, modifier = Modifier.fillMaxWidth(),
        onClick = onOpenChangePassword
    )
}
