/*
 * Renders a license login form: a centred card with account and password fields, an optional error
 * line, a submit button and the device ID. The typed account and password live only in this
 * composable's remembered state. The screen never checks or sends them itself; it hands both
 * strings to the caller's onLogin, whether from the button or from the keyboard Done action on
 * either field. The caller drives loading and error, and the button stays disabled until the
 * caller sets loading back to false. LoginField is the private single-line input that both fields
 * share.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.astro.scalper.ui.theme.AstroColors

/**
 * A null or blank error shows no error line, and a blank deviceId is shown as "-". While loading
 * is true, the button dims, shows a spinner, changes its label and ignores taps.
 */
@Composable
fun LoginScreen(
    deviceId: String,
    loading: Boolean,
    error: String?,
    onLogin: (String, String) -> Unit,
) {
    // Held with remember, so the typed text survives recomposition but is lost once this
    // composable leaves the composition.
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The gradient is painted before statusBarsPadding and imePadding, so it still fills the area
    // behind the status bar and keyboard while the content is pushed clear of both.
    Box(modifier=Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF03040A),Color(0xFF080D16),Color(0xFF03040A)))).statusBarsPadding().imePadding(), contentAlignment=Alignment.TopStart) {
        // Scrolling lets the card stay reachable when the keyboard inset leaves less height than
        // the card needs.
        Column(
            modifier=Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal=24.dp, vertical=28.dp),
            verticalArrangement=Arrangement.Center,
            horizontalAlignment=Alignment.CenterHorizontally,
        ) {
            // The clip comes before the background so the fill gets the rounded corners, and the
            // border reuses the same 16dp shape so the two edges line up.
            Column(
                modifier=Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF11151C))
                    .border(1.dp,Color(0xFF2A313A),RoundedCornerShape(16.dp))
                    .padding(20.dp),
                verticalArrangement=Arrangement.Top,
                horizontalAlignment=Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier=Modifier.size(56.dp).clip(RoundedCornerShape(15.dp)).background(Color(0xFF201B0D)),
                    contentAlignment=Alignment.Center,
                ) { Text("🔐", fontSize=26.sp) }
                Spacer(Modifier.height(10.dp))
                Text("ASTRo Scalper", color=AstroColors.textStrong, fontSize=22.sp, fontWeight=FontWeight.ExtraBold)
                Text("Masuk dengan akun lisensi Anda", color=AstroColors.muted, fontSize=12.sp, textAlign=TextAlign.Center)
                Spacer(Modifier.height(18.dp))

                // Done on the account field also submits, using whatever password is typed so far,
                // which may be empty.
                LoginField(
                    value=account,
                    onValueChange={account=it},
                    hint="Akun ID atau email",
                    password=false,
                    onDone={ onLogin(account,password) },
                )
                Spacer(Modifier.height(9.dp))
                LoginField(
                    value=password,
                    onValueChange={password=it},
                    hint="Password",
                    password=true,
                    onDone={ onLogin(account,password) },
                )

                // isNullOrBlank also smart-casts error to a non-null String, which lets the Text
                // below take it directly.
                if (!error.isNullOrBlank()) {
                    Spacer(Modifier.height(9.dp))
                    Text(error, color=AstroColors.red, fontSize=11.sp, lineHeight=15.sp)
                }
                Spacer(Modifier.height(14.dp))
                // The button is a clickable Row rather than a Material Button, and its colour is
                // chosen by hand for each state. Because the clip comes before clickable, the
                // press ripple stays inside the rounded corners.
                Row(
                    modifier=Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if(loading) Color(0xFF8A7430) else Color(0xFFE7BC4B))
                        .clickable(enabled=!loading)
                        { onLogin(account,password) },
                    horizontalArrangement=Arrangement.Center,
                    verticalAlignment=Alignment.CenterVertically,
                ) {
                    // The spinner and its gap appear only while loading, so the idle button shows
                    // the label alone, centred.
                    if (loading) {
                        CircularProgressIndicator(modifier=Modifier.size(18.dp), color=Color(0xFF1A1200), strokeWidth=2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(if(loading) "Memeriksa lisensi..." else "Masuk", color=Color(0xFF1A1200), fontSize=13.sp, fontWeight=FontWeight.Bold)
                }
                Spacer(Modifier.height(13.dp))
                Text("Device ID perangkat ini", color=AstroColors.mutedDim, fontSize=9.5.sp)
                Spacer(Modifier.height(3.dp))
                // ifBlank treats a whitespace-only ID as missing too, for example "  " is shown as
                // "-".
                Text(deviceId.ifBlank { "-" }, color=AstroColors.green, fontSize=12.sp, fontWeight=FontWeight.Bold)
                Spacer(Modifier.height(9.dp))
                Text("Password awal dikirim ke email setelah pembayaran. Satu lisensi: 1 Android + 1 web.", color=AstroColors.mutedDim, fontSize=9.5.sp, textAlign=TextAlign.Center, lineHeight=14.sp)
                Spacer(Modifier.height(12.dp))
                // The version label is a fixed string and is not read from the build.
                Text("v3.2.34", color=Color(0xFF5C6470), fontSize=9.sp)
            }
        }
    }
}

/**
 * Wraps BasicTextField as a single-line input. The password flag switches both the keyboard type
 * and the dot masking. The IME action is always Done, and it is routed to onDone. The hint is
 * drawn in the decoration box behind the real text.
 */
@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    password: Boolean,
    onDone: () -> Unit,
) {
    BasicTextField(
        value=value,
        onValueChange=onValueChange,
        modifier=Modifier
            .fillMaxWidth()
            .height(42.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF0B0F14))
            .border(1.dp,Color(0xFF2B323B),RoundedCornerShape(8.dp))
            .padding(horizontal=11.dp),
        textStyle=TextStyle(color=AstroColors.textStrong, fontSize=13.sp),
        keyboardOptions=KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
            imeAction = ImeAction.Done,
        ),
        keyboardActions=KeyboardActions(onDone={ onDone() }),
        singleLine=true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox={ inner ->
            Box(contentAlignment=Alignment.CenterStart) {
                // The check uses isBlank, so a field holding only spaces still shows the hint
                // beneath the invisible spaces.
                if (value.isBlank()) Text(hint, color=AstroColors.mutedDim, fontSize=12.sp)
                inner()
            }
        },
    )
}
