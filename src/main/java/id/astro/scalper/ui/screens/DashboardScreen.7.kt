package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.ui.theme.AstroColors

// Draws a labelled progress bar: the label and a track filled by the fraction
// share a row, and the value line sits below it.
@Composable
private fun TradeProgressColumn(
    label: String,
    value: String,
    fraction: Float,
    color: Color,
    modifier: Modifier = Modifier,
    endInset: Dp = 0.dp,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // fillMaxWidth gives the row a bounded width, so weight(1f) lets the track take whatever
        // the label and spacer leave.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = label,
                color = AstroColors.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Spacer(Modifier.width(3.dp))
            // Modifier order matters: endInset is applied before clip and background, so it stays
            // blank outside the track, and the last 2.dp padding keeps the fill inside the border.
            // The fill is then 4.dp high, and its 2.dp corners make it a pill.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = endInset)
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF0B0E12))
                    .border(1.dp, AstroColors.muted.copy(alpha = 0.75f), RoundedCornerShape(4.dp))
                    .padding(2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Zero, negative and NaN fractions draw no fill at all; values above 1 are capped
                // to a full track by coerceIn.
                if (fraction > 0f) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fraction.coerceIn(0f, 1f))
                            .clip(RoundedCornerShape(2.dp))
                            .background(color),
                    )
                }
            }
        }
        Spacer(Modifier.height(3.dp))
        Text(
            text = value,
            color = AstroColors.textStrong,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
        )
    }
}
