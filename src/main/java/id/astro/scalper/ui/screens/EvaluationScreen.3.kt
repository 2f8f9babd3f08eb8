package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.ui.theme.AstroColors

// Two small composables used by the evaluation screen: one cell that draws a
// single weighted, ellipsized text, and one summary stat that draws a muted
// label beside a value.

@Composable
private fun RowScope.EvalHistoryCell(
  text: String,
  weight: Float,
  align: androidx.compose.ui.text.style.TextAlign,
  color: androidx.compose.ui.graphics.Color,
  bold: Boolean
) {
  // Weight only works inside a Row, hence the RowScope receiver. Single-line ellipsis keeps every
  // history cell one line tall, so the columns line up.
  Text(
    text = text,
    modifier = Modifier.weight(weight),
    color = color,
    fontSize = 9.sp,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    textAlign = align,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1
  )
}

@Composable
private fun RowScope.SummaryStat(
  label: String,
  value: String,
  weightFraction: Float,
  valueColor: androidx.compose.ui.graphics.Color = AstroColors.text
) {
  Row(
    modifier = Modifier.weight(weightFraction),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      label,
      color = AstroColors.muted,
      fontSize = 10.5.sp,
      maxLines = 1
    )
    Spacer(Modifier.width(2.dp))
    // With no overflow setting, a long value is clipped at the stat's weighted width, not
    // ellipsized. The label comes first, so it keeps its room.
    Text(
      value,
      color = valueColor,
      fontSize = 10.5.sp,
      fontWeight = FontWeight.Bold,
      maxLines = 1
    )
  }
}
