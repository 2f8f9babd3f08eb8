/*
 * Renders a settings modal: a dimmed full-screen backdrop, a width-capped card with a title bar
 * and a red close dot, and a scrolling body picked by the kind string. Every value and callback
 * comes in through the constructor, and Content reads them while composing. The "security" body is
 * built inline from the profile, the lockscreen flags, the license text and the device id. The
 * other kinds go to separate dialog composables, and the broker one also receives the broker
 * state, its callbacks and onDismiss. The backdrop tap, the close dot and the broker content can
 * all lead to onDismiss.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.BrokerState
import id.astro.scalper.data.ProfileState
import id.astro.scalper.ui.theme.AstroColors

// ── MODAL BOX ──────────

internal class SettingsModalContent(
  private val onDismiss: () -> Unit,
  private val maxDialogHeight: Dp,
  private val title: String,
  private val kind: String,
  private val broker: BrokerState,
  private val onBrokerRefresh: () -> Unit,
  private val onSelectBrokerAccount: (String) -> Unit,
  private val onBrokerOAuth: () -> Unit,
  private val onDisconnectBroker: (ack: (Boolean) -> Unit) -> Unit,
  private val profile: ProfileState,
  private val onOpenChangePassword: () -> Unit,
  private val lockscreenEnabled: Boolean,
  private val hasPin: Boolean,
  private val onLockscreenToggle: (Boolean) -> Unit,
  private val licenseText: String,
  private val deviceId: String,
) {
  /**
   * Every property is a val, so changed state only shows up when the caller builds a new instance
   * with the new values. The only state remembered here is the two interaction sources.
   */
  @Composable
  fun Content() {
    // With indication set to null, tapping the dimmed area dismisses the modal without a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // The backdrop colour is black at alpha 0xD9 (217 of 255, about 85% opaque). The 16dp padding
    // keeps the card away from the screen edges, and taps in that margin still land on the
    // backdrop and dismiss.
    Box(
      Modifier.fillMaxSize().background(Color(0xD9000000)).clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onDismiss,
      ).padding(16.dp),
      contentAlignment = Alignment.Center,
    ) {
      // The card has its own source for its no-op clickable. That clickable consumes taps inside
      // the card, so they never reach the backdrop's onDismiss.
      val cardInteractionSource = remember { MutableInteractionSource() }
      // widthIn followed by fillMaxWidth caps the card at 520dp on wide screens. heightIn caps it
      // at maxDialogHeight, so long content scrolls in the inner column and the header stays
      // visible.
      Column(
        Modifier.widthIn(max = 520.dp).fillMaxWidth().heightIn(max = maxDialogHeight)
          .clip(RoundedCornerShape(12.dp)).background(Color(0xFF1A1A1F)).clickable(
            interactionSource = cardInteractionSource,
            indication = null,
            onClick = {}, // swallow clicks inside the card so the modal stays open
          ),
      ) {
        // header
        Row(
          Modifier.fillMaxWidth().background(Color(0xFF141418))
            .padding(horizontal = 16.dp, vertical = 13.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The title takes its natural width at the start of the header row.
          Text(
            title,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
          )
          // The weighted spacer takes all leftover width, which pushes the close dot to the end of
          // the row.
          Spacer(Modifier.weight(1f))
          // The whole 18dp circle is the tap target for closing, even though the drawn cross is
          // only 8dp wide.
          Box(
            Modifier.size(18.dp).clip(CircleShape).background(Color(0xFFFF5F57))
              .border(0.5.dp, Color(0x40000000), CircleShape).clickable { onDismiss() },
            contentAlignment = Alignment.Center,
          ) {
            // The cross is measured from the smaller side of the canvas, with an 18% inset. At
            // density 2 the canvas is 16px, so the inset is 2.88px and the strokes run from 2.88
            // to 13.12px, each 4px wide with rounded ends.
            Canvas(Modifier.size(8.dp)) {
              val s = size.minDimension
              val inset = s * 0.18f
              // The first stroke runs from top-left to bottom-right; with the second stroke
              // below it forms the close cross.
              drawLine(
                Color(0xFF7A0000), Offset(inset, inset), Offset(s - inset, s - inset), 2.dp.toPx(), cap = StrokeCap.Round,
              )
              drawLine(
                Color(0xFF7A0000), Offset(s - inset, inset), Offset(inset, s - inset), 2.dp.toPx(),
                cap = StrokeCap.Round,
              )
            }
          }
        }
        // sub-content per kind
        Column(
          Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 12.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          // Kind is matched exactly and case-sensitively. Any other string, including an empty
          // one, falls to the about content, which receives the profile and broker state.
          when (kind) {
            "support" -> SupportDialogContent()
            "broker" -> BrokerDialogContent(
              broker,
              onBrokerRefresh,
              onSelectBrokerAccount,
              onBrokerOAuth,
              onDisconnectBroker,
              onDismiss,
            )
            "faq" -> FaqDialogContent()
            "terms" -> TermsDialogContent()
            "language" -> LanguageDialogContent()
            "security" -> {
              // This first security card groups the password change entry and the app lock switch.
              ModalCard {
                SectionLabel("KEAMANAN AKUN")
                Spacer(Modifier.height(4.dp))
                // The clickable comes before the padding, so taps on the padded edge of the row
                // also call onOpenChangePassword.
                Column(
                  Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium)
                    .background(AstroColors.CardSoft).clickable { onOpenChangePassword() }.padding(12.dp),
                ) {
                  Text(
                    "🔐 Ganti Password",
                    color = AstroColors.TextStrong,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                  )
                  Text("Ganti email atau password akun", fontSize = 11.sp, color = AstroColors.Muted)
                }
                SectionLabel("KUNCI APLIKASI")
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                  Text(
                    "Lock Screen",
                    color = AstroColors.TextStrong,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                  )
                  Spacer(Modifier.weight(1f))
                  // The checked state follows lockscreenEnabled, so the switch only moves when the
                  // caller passes a new value. The handler only forwards a turn-on request, and
                  // only when hasPin is true. A turn-off request is not forwarded here. Without a
                  // PIN the switch is also disabled.
                  Switch(
                    checked = lockscreenEnabled,
                    onCheckedChange = { if (it && hasPin) onLockscreenToggle(true) },
                    enabled = hasPin,
                    colors = SwitchDefaults.colors(checkedThumbColor = AstroColors.Blue),
                  )
                }
                // The hint text follows hasPin: it describes the lock when a PIN exists, and
                // otherwise points to setting a PIN during onboarding.
                Text(
                  if (hasPin) "Wajib PIN / biometric saat app dibuka" else "Atur PIN saat registrasi dahulu di onboarding",
                  fontSize = 11.sp,
                  color = AstroColors.Muted,
                )
              }
              // ifBlank shows "Aktif" when licenseText is empty or only whitespace.
              ModalCard {
                SectionLabel("LISENSI SAAT INI")
                Spacer(Modifier.height(4.dp))
                Text(
                  licenseText.ifBlank { "Aktif" },
                  color = AstroColors.TextStrong,
                  fontSize = 14.sp,
                  fontWeight = FontWeight.Bold,
                )
              }
              // A null role is treated as an empty string. The comparison ignores case, so
              // "Premium" or "PREMIUM" shows the premium label, while null or any other role shows
              // the general mode.
              ModalCard(Color(0xFF10231B), AstroColors.Green.copy(alpha = 0.5f)) {
                SectionLabel("MODE APLIKASI")
                Spacer(Modifier.height(4.dp))
                Text(
                  if ((profile.role ?: "").equals(
                      "premium",
                      ignoreCase = true,
                    )
                  ) "⭐  MODE PREMIUM" else "👤  MODE UMUM",
                  color = AstroColors.Green,
                  fontSize = 15.sp,
                  fontWeight = FontWeight.Bold,
                )
              }
              ModalCard(Color(0xFF2A1215), AstroColors.Red.copy(alpha = 0.5f)) {
                SectionLabel("ZONA BERBAHAYA")
                Spacer(Modifier.height(4.dp))
                Text(
                  "Hapus akun & semua data akan dihapus permanen tanpa bisa dikembalikan. " + "Untuk menghapus akun, hubungi Customer Service / support.",
                  color = AstroColors.Red,
                  fontSize = 11.sp,
                )
                Spacer(Modifier.height(6.dp))
                GradientButton(
                  label = "🗑️  Hubungi Support — Hapus Akun",
                  onClick = {},
                )
              }
              // The device id is shown as given, without the fallback used for the license, so an
              // empty id leaves this line blank.
              ModalCard {
                SectionLabel("ID PERANGKAT")
                Spacer(Modifier.height(4.dp))
                Text(
                  deviceId,
                  color = AstroColors.Muted,
                  fontSize = 11.sp,
                  fontWeight = FontWeight.Bold,
                )
              }
            }
            else -> AboutDialogContent(profile, broker)
          }
        }
      }
    }
  }
}
