package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.ui.theme.AstroColors

// A single text cell of the trade history table: fixed width, small font,
// single line clipped at the edge, optional bold weight and alignment.
@Composable private fun HistoryCell(text: String, width: Dp, align: TextAlign, color: Color = AstroColors.text, bold: Boolean = false) {
    // Padding comes after width, so it sits inside the fixed width: a 60.dp cell leaves 56.dp for
    // text. Overlong text is cut with no ellipsis, so columns stay aligned.
    Text(text, Modifier.width(width).padding(horizontal = 2.dp), color = color,
        fontSize = 12.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        textAlign = align, overflow = TextOverflow.Clip, maxLines = 1)
}
