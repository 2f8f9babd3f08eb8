/*
 * Renders the device license block as loose siblings: a heading, a bordered row with a green
 * prefix, the given license text and a check mark, then a caption. It has no container of its own,
 * so the caller's layout stacks these pieces.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.astro.scalper.ui.theme.AstroColors

/** Lisensi Perangkat: badge ASTRO-, license text, check mark, caption. */
@Composable
internal fun LicenseSection(licenseText: String) {
    Text("Lisensi Perangkat", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(7.dp))
    // Clip comes before background so the dark fill follows the rounded corners. Padding comes
    // last so it insets the content inside the border.
    Row(
        Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(Color(0xFF0F1116))
            .border(1.dp, Color(0xFF3A3F47), RoundedCornerShape(7.dp))
            .padding(horizontal = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("ASTRO-", color = AstroColors.green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(5.dp))
        Text(licenseText, color = AstroColors.muted, fontSize = 12.sp, letterSpacing = 1.sp)
        // This weighted spacer takes all leftover width, pushing the check mark to the right edge.
        // The mark is drawn whatever licenseText holds.
        Spacer(Modifier.weight(1f))
        Text("✓", color = AstroColors.muted, fontSize = 13.sp)
    }
    Spacer(Modifier.height(6.dp))
    Text("Kode lisensi yang terdaftar di perangkat ini.", color = AstroColors.muted, fontSize = 11.sp)
}
