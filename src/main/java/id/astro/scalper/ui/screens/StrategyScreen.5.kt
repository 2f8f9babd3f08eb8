/*
 * Draws a private status badge, dark rounded fill behind muted bold text reading INACTIVE / OFF,
 * taking no parameters so every use looks the same.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.ui.theme.AstroColors

@Composable
private fun InactivePill() {
    // Clip precedes background so the fill follows the 9 dp corners; padding comes last, so the
    // fill surrounds the text.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFF24282E))
            .padding(horizontal = 7.dp, vertical = 3.dp)
    ) {
        Text("INACTIVE / OFF", color = AstroColors.muted, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
    }
}
