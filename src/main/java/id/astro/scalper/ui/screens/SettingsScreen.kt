/*
 * Renders the settings tab as one scrolling column of cards, with dialogs layered above it. All
 * data arrives as state parameters and every change leaves through callbacks. The only local state
 * is which menu modal, password dialog or logout dialog is open. A picked avatar is uploaded in a
 * coroutine, and the stored base64 avatar is decoded back into an image for display. Admins also
 * get a credentials card that loads once, shows masked values, and edits a local draft until it is
 * saved, detected or reset.
 */
package id.astro.scalper.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import id.astro.scalper.data.BrokerState
import id.astro.scalper.data.CredBlock
import id.astro.scalper.data.CredentialsState
import id.astro.scalper.data.ProfileState
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.components.LabeledValueField
import id.astro.scalper.ui.components.PageHeader
import id.astro.scalper.ui.components.SegmentedTabs
import id.astro.scalper.ui.icons.AstroIcons
import id.astro.scalper.ui.theme.AstroColors
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

/** The modal kinds of the settings menu, in menu order. */
private val settingsMenu = listOf(
    "broker" to MenuEntry("Broker", "Akun cTrader & koneksi", "🔗", Color(0xFF17263A)),
    "security" to MenuEntry("Keamanan", "Sandi, PIN & lock screen", "🔐", Color(0xFF2A1C2E)),
    "support" to MenuEntry("Support", "Hubungi tim support", "💬", Color(0xFF1C3A2E)),
    "faq" to MenuEntry("FAQ", "Pertanyaan umum", "❓", Color(0xFF312817)),
    "terms" to MenuEntry("Syarat & Ketentuan", "Ketentuan penggunaan", "📄", Color(0xFF272D35)),
    "language" to MenuEntry("Bahasa", "Bahasa Indonesia", "🌐", Color(0xFF17263A)),
    "about" to MenuEntry("Tentang", "Versi & info aplikasi", "ℹ️", Color(0xFF272D35)),
)

/**
 * Settings tab: profile and avatar, licence, lock screen, the admin's cTrader credentials, the menu
 * of modals (broker, security, support, FAQ, terms, language, about) and logout.
 */
@Composable
fun SettingsScreen(
    profile: ProfileState,
    onLogout: () -> Unit,
    brokerState: BrokerState,
    onBrokerConnect: () -> Unit,
    onBrokerDisconnect: ((Boolean) -> Unit) -> Unit,
    onBrokerRefresh: () -> Unit,
    onSelectBrokerAccount: (String) -> Unit,
    onCancelBrokerSwitch: () -> Unit,
    credTab: String,
    onSetCredTab: (String) -> Unit,
    credentials: CredentialsState,
    editing: Boolean,
    onEdit: (Boolean) -> Unit,
    onLoadCredentials: () -> Unit,
    onSaveCredential: (String, CredBlock) -> Unit,
    onDetectAccount: (String, CredBlock, ((String) -> Unit)?) -> Unit,
    onClearCredentials: (String) -> Unit,
    onLockscreenToggle: (Boolean) -> Unit,
    onChangePassword: (String, String, String, (Boolean, String) -> Unit) -> Unit,
    onUploadAvatar: (String) -> Unit,
    onMessage: (String) -> Unit,
    lockscreenEnabled: Boolean,
    hasPin: Boolean,
    modifier: Modifier = Modifier,
) {
    // Captured here so the avatar upload coroutine can use it after the picker returns.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no menu modal is open; otherwise it holds one of the keys of settingsMenu, which
    // later picks both the modal's content and its title.
    var menuKind by remember { mutableStateOf<String?>(null) }
    var showChangePassword by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var because the holder itself is
    // handed to SettingsLogoutContent.
    val showLogout = remember { mutableStateOf(false) }
    // GetContent yields a null uri when the user cancels the picker, so only a real pick starts an
    // upload.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadPickedAvatar(onUploadAvatar, onMessage, context, uri) }
    }
    // Keyed on the base64 string, so the decode runs only when the stored avatar changes, not on
    // every recomposition.
    val avatar = remember(profile.avatarB64) { avatarImage(profile.avatarB64) }

    // BoxWithConstraints supplies maxHeight, which caps the modal at 85% of the space this screen
    // gets.
    BoxWithConstraints(modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PageHeader("Pengaturan", "Profil, lisensi & keamanan")
            // Shown only while a broker account switch is in progress; the button lets the user
            // abandon it.
            if (brokerState.selecting) {
                AstroCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Mengganti akun broker…", color = AstroColors.gold, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        DialogButton("Batalkan", false, Modifier.width(96.dp), onCancelBrokerSwitch)
                    }
                }
            }
            AstroCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The whole circle is the tap target for the image picker, whether it shows
                    // the photo or the initial.
                    Box(
                        Modifier.size(56.dp).clip(CircleShape).background(AstroColors.CardSoft)
                            .clickable { pickAvatar.launch("image/*") },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (avatar != null) {
                            Image(avatar, contentDescription = "Avatar", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } else {
                            // With no decodable avatar, the first character of the name stands in;
                            // an empty name gives an empty circle.
                            Text(profile.name.take(1).uppercase(), color = AstroColors.gold, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(profile.name, color = AstroColors.textStrong, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(profile.email, color = AstroColors.muted, fontSize = 11.sp)
                        Text("Ketuk foto untuk mengganti", color = AstroColors.mutedDim, fontSize = 10.sp)
                    }
                }
            }
            AstroCard { LicenseStatus(profile) }
            AstroCard { LicenseSection(profile.licenseKey) }
            AstroCard { LockscreenSettingsRow({ showChangePassword = true }, lockscreenEnabled, hasPin, onLockscreenToggle) }
            // Non-admins never compose CredentialsSection, so its load effect never fires for
            // them.
            if (profile.isAdmin) {
                CredentialsSection(
                    credentials, credTab, editing, onLoadCredentials, onSetCredTab, onEdit,
                    onSaveCredential, onDetectAccount, onClearCredentials,
                )
            }
            AstroCard(padding = 6.dp) {
                // Each row stores its own key into menuKind, which is what opens the matching
                // modal below.
                settingsMenu.forEach { (kind, entry) -> MenuRow(entry) { menuKind = kind } }
            }
            DialogButton("Keluar dari Akun", false, Modifier.fillMaxWidth()) { showLogout.value = true }
            Spacer(Modifier.height(16.dp))
        }
        // The title is looked up by the same key in settingsMenu; the key always comes from that
        // list, so first finds a match.
        menuKind?.let { kind ->
            SettingsModalContent(
                onDismiss = { menuKind = null },
                maxDialogHeight = maxHeight * 0.85f,
                title = settingsMenu.first { it.first == kind }.second.title,
                kind = kind,
                broker = brokerState,
                onBrokerRefresh = onBrokerRefresh,
                onSelectBrokerAccount = onSelectBrokerAccount,
                onBrokerOAuth = onBrokerConnect,
                onDisconnectBroker = onBrokerDisconnect,
                profile = profile,
                onOpenChangePassword = { showChangePassword = true },
                lockscreenEnabled = lockscreenEnabled,
                hasPin = hasPin,
                onLockscreenToggle = onLockscreenToggle,
                licenseText = profile.plan,
                deviceId = profile.machineId,
            ).Content()
        }
    }

    // These remembers live inside the if, so they leave composition when the dialog closes. Each
    // reopening therefore starts with empty fields and no error.
    if (showChangePassword) {
        val oldPass = remember { mutableStateOf("") }
        val newPass = remember { mutableStateOf("") }
        val confirmPass = remember { mutableStateOf("") }
        val newPin = remember { mutableStateOf("") }
        val error = remember { mutableStateOf<String?>(null) }
        val saving = remember { mutableStateOf(false) }
        // A tap outside is ignored while saving is true, so the dialog cannot vanish while a
        // password change is still pending.
        Dialog(onDismissRequest = { if (!saving.value) showChangePassword = false }) {
            DialogCard {
                // The content object is built with the shared field states and then invoked
                // directly as a composable.
                ChangePasswordDialogContent(
                    hasPin, oldPass, newPass, confirmPass, newPin, error,
                    { showChangePassword = false }, onChangePassword, saving,
                )()
            }
        }
    }
    if (showLogout.value) {
        Dialog(onDismissRequest = { showLogout.value = false }) {
            DialogCard { SettingsLogoutContent(onLogout, showLogout).Content() }
        }
    }
}

/**
 * Shared frame for both dialogs: full width, rounded and padded on the card colour.
 */
@Composable
private fun DialogCard(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(AstroColors.Card).padding(16.dp)) { content() }
}

/**
 * One tappable row of the settings menu: coloured icon tile, title and subtitle, and a chevron.
 */
@Composable
private fun MenuRow(entry: MenuEntry, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(entry.bg), contentAlignment = Alignment.Center) {
            Text(entry.icon, fontSize = 15.sp)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.title, color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(entry.subtitle, color = AstroColors.muted, fontSize = 11.sp)
        }
        Icon(AstroIcons.chevronRight, contentDescription = null, tint = AstroColors.muted, modifier = Modifier.size(16.dp))
    }
}

/** cTrader credentials of the demo and live modes (admins only): view, edit, save, detect the account, reset. */
@Composable
private fun CredentialsSection(
    credentials: CredentialsState,
    credTab: String,
    editing: Boolean,
    onLoad: () -> Unit,
    onSetTab: (String) -> Unit,
    onEdit: (Boolean) -> Unit,
    onSave: (String, CredBlock) -> Unit,
    onDetect: (String, CredBlock, ((String) -> Unit)?) -> Unit,
    onReset: (String) -> Unit,
) {
    // Keyed on Unit, so the load runs each time this section enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onLoad() }
    // A blank tab choice falls back to the server's active mode. Any value other than "live" is
    // treated as demo, both here and at 247 and 252.
    val mode = credTab.ifBlank { credentials.activeMode }
    val saved = if (mode == "live") credentials.live else credentials.demo
    AstroCard {
        Text("Kredensial cTrader", color = AstroColors.textStrong, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("Mode aktif: ${credentials.activeMode.uppercase()}", color = AstroColors.muted, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // Maps between tab index and mode string: index 1 is "live", index 0 is "demo".
        SegmentedTabs(listOf("Demo", "Live"), if (mode == "live") 1 else 0, { onSetTab(if (it == 1) "live" else "demo") })
        Spacer(Modifier.height(8.dp))
        if (credentials.loading) Text("Memuat…", color = AstroColors.muted, fontSize = 11.sp)
        if (editing) {
            // The draft is re-created from the saved block whenever the tab or the saved data
            // changes. A reload or a tab switch therefore replaces any unsaved edits.
            var draft by remember(mode, saved) { mutableStateOf(saved) }
            LabeledValueField("Client ID", draft.clientId, { draft = draft.copy(clientId = it) })
            // Only LabeledValueField needs this spacer; SecureField adds its own 8 dp gap after
            // itself.
            Spacer(Modifier.height(8.dp))
            SecureField("Client Secret", draft.clientSecret, { draft = draft.copy(clientSecret = it) })
            SecureField("Access Token", draft.accessToken, { draft = draft.copy(accessToken = it) })
            SecureField("Refresh Token", draft.refreshToken, { draft = draft.copy(refreshToken = it) })
            LabeledValueField("Account ID", draft.accountId, { draft = draft.copy(accountId = it) })
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                DialogButton("Batal", false, Modifier.weight(1f)) { onEdit(false) }
                DialogButton("Deteksi Akun", false, Modifier.weight(1f)) {
                    // The callback writes a detected account id into the draft only, so nothing is
                    // stored until Simpan is pressed.
                    onDetect(mode, draft) { id -> draft = draft.copy(accountId = id) }
                }
                // The label follows credentials.saving, but the button stays clickable during a
                // save.
                DialogButton(if (credentials.saving) "Menyimpan…" else "Simpan", true, Modifier.weight(1f)) { onSave(mode, draft) }
            }
        } else {
            // Read-only view: secrets pass through masked, and the IDs are shown in clear.
            listOf(
                "Client ID" to saved.clientId,
                "Client Secret" to masked(saved.clientSecret),
                "Access Token" to masked(saved.accessToken),
                "Refresh Token" to masked(saved.refreshToken),
                "Account ID" to saved.accountId,
            ).forEach { (k, v) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    Text(k, color = AstroColors.muted, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    // Blank values, including masked blank secrets, show as "-".
                    Text(v.ifBlank { "-" }, color = AstroColors.textStrong, fontSize = 12.sp, maxLines = 1)
                }
            }
            // The status text comes from the saved block's hasData flag, not from the field values
            // shown above it.
            Text(if (saved.hasData) "Tersimpan" else "Belum diisi", color = AstroColors.muted, fontSize = 11.sp)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DialogButton("Edit", false, Modifier.weight(1f)) { onEdit(true) }
                DialogButton("Reset", false, Modifier.weight(1f)) { onReset(mode) }
            }
        }
        // Any message from load, save, detect or reset shows here, green when statusOk and red
        // otherwise.
        credentials.statusMessage?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = if (credentials.statusOk) AstroColors.green else AstroColors.red, fontSize = 11.sp)
        }
    }
}

/**
 * The mask has a fixed length, so it never reveals how long a secret is; blank stays blank, so the
 * row shows "-".
 */
private fun masked(value: String): String = if (value.isBlank()) "" else "••••••"

/** The stored avatar (base64 JPEG, optionally as a data URL) as an image, or null. */
private fun avatarImage(b64: String): ImageBitmap? = runCatching {
    // substringAfter returns the whole string when "base64," is absent, so both a bare base64
    // string and a data URL decode. Malformed base64 throws, and runCatching turns that into null.
    val bytes = Base64.decode(b64.substringAfter("base64,"), Base64.DEFAULT)
    // decodeByteArray returns null for bytes that are not an image, so the function yields null
    // rather than failing.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()

/** Scales the picture down to at most 256 px a side and returns it as a base64 JPEG, or null. */
fun compressAvatarBitmap(bitmap: Bitmap): String? {
    // The longer side sets the factor, and it is capped at 1 so small pictures are never enlarged.
    // For example, 1024×768 gives 256/1024 = 0.25, while 200×100 gives 1.28, which becomes 1.
    val scale = minOf(1f, 256f / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) {
        // For example, 0.25 turns 1024×768 into 256×192. coerceAtLeast(1) keeps a very thin side
        // such as 4000×10 (0.64 px) from reaching 0 px.
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
    } else bitmap
    val out = ByteArrayOutputStream()
    // JPEG at quality 80; a failed compress yields null instead of an empty string.
    if (!scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)) return null
    // NO_WRAP keeps the base64 on a single line with no newline characters.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
