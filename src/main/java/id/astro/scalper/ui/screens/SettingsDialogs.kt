/*
 * Bodies for the settings dialogs, each built from ModalCard sections. Most show fixed Indonesian
 * text. The about body reads the profile and broker state. The broker body turns BrokerState into
 * a status line, an account list and action buttons, and sends every action back through
 * callbacks. Nothing here changes state directly: the broker body asks for a refresh when it
 * opens, and it closes itself after an account tap or an acknowledged disconnect.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.BuildConfig
import id.astro.scalper.data.BrokerState
import id.astro.scalper.data.ProfileState
import id.astro.scalper.data.money
import id.astro.scalper.ui.theme.AstroColors

/**
 * Shared body-text style for the dialogs' paragraphs.
 */
@Composable
private fun InfoText(text: String) {
    Text(text, color = AstroColors.text, fontSize = 12.sp, lineHeight = 17.sp)
}

@Composable
fun SupportDialogContent() {
    ModalCard {
        SectionLabel("BANTUAN")
        Spacer(Modifier.height(4.dp))
        InfoText("Butuh bantuan? Hubungi tim support lewat kontak yang Anda terima bersama lisensi. Sertakan nama akun dan ID perangkat Anda.")
    }
}

@Composable
fun FaqDialogContent() {
    // Each question and answer pair gets its own card, in list order.
    listOf(
        "Kapan bot mengambil order?" to "Saat semua syarat strategi yang aktif terpenuhi dan bot berjalan.",
        "Apakah order tetap berjalan saat bot di-stop?" to "Ya. Stop hanya menghentikan signal baru; open trades tetap berjalan.",
        "Bagaimana mengganti akun broker?" to "Buka menu Broker, lalu pilih akun yang ingin dipakai.",
    ).forEach { (q, a) ->
        ModalCard {
            Text(q, color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            InfoText(a)
        }
    }
}

@Composable
fun TermsDialogContent() {
    ModalCard {
        SectionLabel("SYARAT & KETENTUAN")
        Spacer(Modifier.height(4.dp))
        InfoText("Trading mengandung risiko. Hasil masa lalu tidak menjamin hasil di masa depan. Anda bertanggung jawab penuh atas akun dan dana Anda. Lisensi berlaku untuk perangkat yang terdaftar.")
    }
}

@Composable
fun LanguageDialogContent() {
    ModalCard {
        SectionLabel("BAHASA")
        Spacer(Modifier.height(4.dp))
        // Only one language is listed, with a fixed tick and no tap handler, so there is nothing
        // to choose.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Bahasa Indonesia", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("✓", color = AstroColors.green, fontSize = 13.sp)
        }
    }
}

@Composable
fun AboutDialogContent(profile: ProfileState, broker: BrokerState) {
    ModalCard {
        SectionLabel("TENTANG APLIKASI")
        Spacer(Modifier.height(4.dp))
        Text("ASTRO Scalper", color = AstroColors.textStrong, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Shows the build's version name followed by its version code in brackets.
        InfoText("Versi ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        InfoText("Akun: ${profile.name}")
        // A blank broker name shows as "-".
        InfoText("Broker: ${broker.broker.ifBlank { "-" }}")
    }
}

/**
 * Broker link: status, the account list (tap another account to switch), connect through OAuth and
 * disconnect. The status and accounts are loaded when the dialog opens.
 */
@Composable
fun BrokerDialogContent(
    broker: BrokerState,
    onRefresh: () -> Unit,
    onSelectAccount: (String) -> Unit,
    onOAuth: () -> Unit,
    onDisconnect: (ack: (Boolean) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on Unit, so the refresh runs once when the body enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onRefresh() }
    ModalCard {
        SectionLabel("STATUS BROKER")
        Spacer(Modifier.height(4.dp))
        // Checks run in order, so loading hides an error and an error hides a connected state. The
        // bot-connection text appears only when connected is false.
        val status = when {
            broker.loading -> "Memuat…"
            broker.error -> "Status broker tidak dapat dimuat."
            broker.connected -> "Terhubung • ${broker.broker} ${broker.brokerLogin} (${if (broker.isLive) "Live" else "Demo"})"
            broker.connectedViaBot -> "Terhubung lewat bot"
            else -> "Belum terhubung"
        }
        // Green marks only a direct connection; every other status uses the strong text colour.
        Text(status, color = if (broker.connected) AstroColors.green else AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        if (broker.selecting) InfoText("Mengganti akun…")
        // A switch error shows in red under the status for as long as it is non-null.
        broker.switchError?.let { Text(it, color = AstroColors.red, fontSize = 11.sp) }
    }
    // The account card is left out entirely when the list is empty.
    if (broker.accounts.isNotEmpty()) {
        ModalCard {
            SectionLabel("AKUN")
            Spacer(Modifier.height(4.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                broker.accounts.forEach { a ->
                    val active = a.accountId == broker.activeAccountId
                    // Taps are disabled on the active account and while a switch is in progress. A
                    // tap starts the switch and closes the dialog at once, without waiting for the
                    // result.
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(AstroColors.CardSoft)
                            .clickable(enabled = !active && !broker.selecting) { onSelectAccount(a.accountId); onDismiss() }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "${if (a.isLive) "Live" else "Demo"} • ${a.brokerLogin}",
                                color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            )
                            // A blank broker, a null balance or a null leverage is dropped from
                            // the line. For example, "Broker • $1,234.50 • 1:500" loses its last
                            // part when leverage is null.
                            Text(
                                listOfNotNull(a.broker.ifBlank { null }, a.balance?.let { money(it, a.currency) }, a.leverage?.let { "1:$it" })
                                    .joinToString(" • "),
                                color = AstroColors.muted, fontSize = 11.sp,
                            )
                        }
                        if (active) Text("Aktif", color = AstroColors.green, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
    // Reload is always offered. The second button disconnects when connected and starts OAuth
    // otherwise.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DialogButton("Muat Ulang", false, Modifier.weight(1f), onRefresh)
        if (broker.connected) {
            // Taps during a disconnect are ignored. The dialog closes only when the callback
            // acknowledges with true, so a false acknowledgement leaves it open.
            DialogButton(if (broker.disconnecting) "Memutuskan…" else "Putuskan", false, Modifier.weight(1f)) {
                if (!broker.disconnecting) onDisconnect { ok -> if (ok) onDismiss() }
            }
        } else {
            DialogButton("Hubungkan cTrader", true, Modifier.weight(1f), onOAuth)
        }
    }
}
