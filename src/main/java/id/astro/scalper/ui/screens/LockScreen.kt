/*
 * Full-screen PIN gate. The typed PIN and a wrong-PIN flag live in remembered local state. The
 * button passes the PIN to onUnlock, and only a false result changes anything here: it shows the
 * error and clears the field. Typing again hides the error. Whether the screen goes away after a
 * true result is up to the caller.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.ui.theme.AstroColors

/** PIN entry over the whole app; [onUnlock] tells whether the PIN is right. */
@Composable
fun LockScreen(name: String, onUnlock: (String) -> Boolean) {
    // The PIN exists only in composition state; remember does not keep it across activity
    // recreation.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(AstroColors.Bg).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("🔒", fontSize = 34.sp)
        Spacer(Modifier.height(10.dp))
        Text("Halo, $name", color = AstroColors.textStrong, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("Masukkan PIN untuk membuka aplikasi", color = AstroColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(16.dp))
        // NumberPassword asks for a digit keyboard and the transformation masks each character.
        // Neither one limits the length or rejects other characters.
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it; wrong = false },
            label = { Text("PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error shows only after a failed attempt and lasts until the next keystroke.
        if (wrong) Text("PIN salah", color = AstroColors.red, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        // Plain clickable text serves as the button. An empty PIN is still passed to onUnlock.
        Text(
            "Buka", color = Color.Black, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(AstroColors.gold)
                .clickable { wrong = !onUnlock(pin); if (wrong) pin = "" }.padding(12.dp),
        )
    }
}
