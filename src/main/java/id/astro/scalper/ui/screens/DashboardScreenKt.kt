package id.astro.scalper.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.ui.theme.AstroColors

// ─── Shared tiny building blocks ─────────────────────────────────────────────
// Pulsing status dot: a fading, growing halo around a small solid core.
@Composable
private fun PulseDot(color: Color, modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "pulse")
    // Restart snaps the phase from 1 back to 0 every 1300 ms, so each pulse starts small and
    // visible.
    val p by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1300), RepeatMode.Restart), "pulsePhase")
    Canvas(modifier.size(13.dp)) {
        // Halo alpha fades from 0.35 to 0 while its radius grows from 60% to 100% of half the
        // side. At 13.dp that is about 3.9.dp to 6.5.dp, around a core of about 2.34.dp.
        drawCircle(color.copy(alpha = (1f - p) * 0.35f), size.minDimension * 0.5f * (0.6f + p * 0.4f))
        drawCircle(color, size.minDimension * 0.18f)
    }
}

// Simple crescent-moon icon.
@Composable
private fun MoonIcon(color: Color, modifier: Modifier = Modifier) {
    // Crescent = full disc minus an offset overlapping disc (even-odd fill).
    Canvas(modifier.size(10.dp)) {
        val w = size.width; val h = size.height
        val crescent = Path().apply {
            addOval(Rect(Offset(0f, 0f), Size(w, h)))
            // This oval is shifted right and up and made slightly larger, so the even-odd fill
            // removes the overlap and leaves a crescent.
            addOval(Rect(Offset(w * 0.32f, -h * 0.14f), Size(w * 1.02f, h * 1.02f)))
            fillType = PathFillType.EvenOdd
        }
        drawPath(crescent, color)
    }
}

@Composable
private fun TradeButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = false,
    accent: Color = AstroColors.muted,
    pulse: Boolean = false,
    onClick: () -> Unit
) {
    // Disabled is checked before active, so a disabled button never shows the accent colour.
    val border = when {
        !enabled -> Color(0xFF2A3038)
        active -> accent.copy(alpha = 0.80f)
        else -> Color(0xFF3A424D)
    }
    val textColor = when {
        !enabled -> AstroColors.mutedDim
        active -> accent
        else -> AstroColors.muted
    }
    val shape = RoundedCornerShape(9.dp)
    Box(
        modifier = modifier
            .height(34.dp)
            .shadow(if (pulse) 7.dp else 0.dp, shape, ambientColor = accent, spotColor = accent)
            .clip(shape)
            .background(if (enabled && active) accent.copy(alpha = if (pulse) 0.16f else 0.10f) else Color(0xFF14181E))
            .border(if (pulse) 1.5.dp else 1.dp, border, shape)
            .clickable(enabled) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = textColor, fontSize = 12.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium, maxLines = 1)
        if (pulse) PulseDot(Color(0xFFFF4D5E), Modifier.align(Alignment.TopEnd).padding(top = 3.dp, end = 3.dp))
    }
}
