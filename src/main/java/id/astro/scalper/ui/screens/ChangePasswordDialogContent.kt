/*
 * Renders a scrollable form for changing a password and a 4-digit PIN without holding any state
 * itself. Every field value, the error text and the saving flag live in MutableState objects the
 * caller owns, so the caller can read them and they survive recomposition. Typing writes straight
 * into those states. Pressing save checks them in a fixed order; if all checks pass, it sets
 * saving and passes the values to onSubmit along with a completion callback. That callback clears
 * saving and then either dismisses the form or shows the returned message.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.ui.theme.AstroColors

/**
 * onSubmit receives the old password, new password and new PIN, plus a callback taking a success
 * flag and a message. The caller must invoke that callback, since it is the only place saving is
 * reset; until then both buttons ignore clicks.
 */
internal class ChangePasswordDialogContent(
    private val hasPin: Boolean,
    private val oldPass: MutableState<String>,
    private val newPass: MutableState<String>,
    private val confirmPass: MutableState<String>,
    private val newPin: MutableState<String>,
    private val error: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val onSubmit: (String, String, String, (Boolean, String) -> Unit) -> Unit,
    private val saving: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Ubah Sandi & PIN",
                color = AstroColors.textStrong,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Sandi lama wajib diisi. Sandi baru & PIN boleh dikosongkan bila tidak diubah.",
                color = AstroColors.muted, fontSize = 11.sp, lineHeight = 15.sp
            )
            Spacer(Modifier.height(12.dp))

            // remember with no keys keeps the first lambda for the life of the composition, so it
            // keeps writing to the state object captured on first composition; the caller must
            // pass the same MutableState instances every time.
            val onOldPassChange = remember { { value: String -> oldPass.value = value } }

            SecureField(
                "Sandi Lama",
                oldPass.value,
                onOldPassChange,
                placeholder = "Sandi saat ini"
            )

            val onNewPassChange = remember { { value: String -> newPass.value = value } }

            SecureField(
                "Sandi Baru",
                newPass.value,
                onNewPassChange,
                placeholder = "Minimal 6 karakter (opsional)"
            )

            val onConfirmPassChange = remember { { value: String -> confirmPass.value = value } }

            SecureField(
                "Konfirmasi Sandi Baru",
                confirmPass.value,
                onConfirmPassChange,
                placeholder = "Ulangi sandi baru"
            )

            // Digits only, at most 4
            val onNewPinChange = remember { { value: String -> newPin.value = value.filter { it.isDigit() }.take(4) } }

            SecureField(
                "PIN Baru (4 digit)",
                newPin.value,
                onNewPinChange,
                keyboardType = KeyboardType.NumberPassword,
                placeholder = "Opsional — untuk lockscreen"
            )

            // This is only a hint; validation never requires a PIN, even when none is stored.
            if (!hasPin) {
                Text(
                    "Belum ada PIN tersimpan — isi PIN Baru 4 digit agar lockscreen bisa diaktifkan.",
                    color = AstroColors.muted, fontSize = 10.5.sp, lineHeight = 14.sp
                )
                Spacer(Modifier.height(4.dp))
            }

            // The message appears only while error is non-null; a fully valid submit clears it
            // before saving starts.
            error.value?.let { errText ->
                Spacer(Modifier.height(6.dp))
                Text(errText, color = AstroColors.red, fontSize = 11.5.sp, lineHeight = 15.sp)
            }
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // saving is read when the button is clicked, not when the lambda is built, so
                // Cancel is ignored for the whole time a save is in flight.
                val onDismissClick = remember(onDismiss) { { if (!saving.value) onDismiss() } }

                DialogButton(
                    "Batal", primary = false,
                    modifier = Modifier.weight(1f),
                    onClick = onDismissClick
                )
                DialogButton(
                    if (saving.value) "Menyimpan…" else "Simpan", primary = true,
                    modifier = Modifier.weight(1f),
                    onClick = remember(onSubmit, onDismiss) {
                        {
                            // This guard stops a second submit while the first is still pending.
                            if (!saving.value) {
                                // Only the first failing check sets a message. If the old password
                                // is blank and the new one is "abc", only the old-password error
                                // shows. An empty new password with an empty confirmation passes
                                // the checks, but "abcdef" with an empty confirmation fails the
                                // match check.
                                when {
                                    oldPass.value.isBlank() -> error.value =
                                        "Sandi lama wajib diisi."
                                    newPass.value.isNotBlank() && newPass.value.length < 6 -> error.value =
                                        "Sandi baru minimal 6 karakter."
                                    newPass.value != confirmPass.value -> error.value =
                                        "Konfirmasi sandi baru tidak cocok."
                                    // The input filter already keeps the PIN to at most 4 digits,
                                    // so this catches partial entries such as "12".
                                    newPin.value.isNotBlank() && newPin.value.length != 4 -> error.value =
                                        "PIN harus tepat 4 digit angka."
                                    else -> {
                                        error.value = null
                                        // saving is set before onSubmit is called, so the flag is
                                        // already true during the call. If the callback runs
                                        // synchronously, saving is cleared again within the same
                                        // click.
                                        saving.value = true
                                        onSubmit(oldPass.value, newPass.value, newPin.value) { ok, msg ->
                                            saving.value = false
                                            // On failure the form stays open with every field
                                            // kept, so the user can fix the input and retry.
                                            if (ok) onDismiss() else error.value = msg
                                        }
                                    }
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}
