/*
 * Lays out read-only label/value pairs side by side, each in an equal-width column with a small
 * dimmed label above a slightly larger value. Both texts stay on one line and end in an ellipsis
 * when they don't fit.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.ui.theme.AstroColors
import kotlin.Pair

/**
 * Despite its name, pair can hold any number of entries, and an empty list draws an empty row.
 */
@Composable
private fun ReadonlyParamRow(pair: List<Pair<String, String>>) {
    Row(
        modifier               = Modifier,
        horizontalArrangement  = Arrangement.spacedBy(8.dp),
        verticalAlignment      = Alignment.Top,
    ) {
        // List order sets the left-to-right column order.
        pair.forEach { (label, value) ->
            Column(
                modifier              = Modifier.weight(1f),
                verticalArrangement   = Arrangement.Top,
                horizontalAlignment   = Alignment.Start,
            ) {
                Text(
                    text     = label,
                    color    = AstroColors.MutedDim,
                    fontSize = 9.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Top alignment keeps labels level even when values differ in height.
                Text(
                    text       = value,
                    color      = AstroColors.Muted,
                    fontSize   = 11.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines   = 1,
                    overflow   = TextOverflow.Ellipsis,
                )
            }
        }
        // A single entry keeps half the width instead of stretching across the row.
        if (pair.size == 1) Spacer(Modifier.weight(1f))
    }
}
