package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import id.astro.scalper.ui.theme.AstroColors

// Row-cell composables used by the evaluation group table: a bold header cell
// and a medium-weight body cell, both sized by a weight fraction.
@Composable
private fun RowScope.GroupHeader(text: String, weightFraction: Float, align: TextAlign = TextAlign.End) {
    // Both cell types share the 11sp size and single line, which keeps headers aligned with the
    // body rows beneath them. Modifier.weight requires a positive fraction and throws otherwise.
    Text(
        text,
        Modifier.weight(weightFraction),
        color = AstroColors.textStrong,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        textAlign = align,
        maxLines = 1
    )
}

@Composable
private fun RowScope.GroupCell(
    text: String,
    weightFraction: Float,
    align: TextAlign = TextAlign.End,
    color: Color = AstroColors.text
) {
    // Overflowing values are cut at the cell edge rather than shortened with an ellipsis or
    // wrapped.
    Text(
        text,
        Modifier.weight(weightFraction),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        textAlign = align,
        overflow = TextOverflow.Clip,
        maxLines = 1
    )
}
