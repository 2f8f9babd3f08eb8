package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.TsAuditRow
import id.astro.scalper.data.TsKind
import id.astro.scalper.ui.theme.AstroColors
import kotlin.text.startsWith
import kotlin.text.trim

@Composable
private fun AuditChip(
    label: String,
    color: Color,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so the fill and the ripple keep the rounded
    // corners. Padding comes after clickable, so the whole chip responds to taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) color.copy(alpha = 0.10f) else Color(0xFF101419))
            .border(1.dp, if (selected) color else color.copy(alpha = 0.75f), RoundedCornerShape(6.dp))
            .clickable { onClick() }
            .padding(horizontal = 7.dp, vertical = 4.dp),
    ) {
        Text(
            text = label,
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
private fun TsHeader(text: String, width: Dp, align: TextAlign) {
    Text(
        text = text,
        color = AstroColors.textStrong,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        textAlign = align,
        maxLines = 1,
        modifier = Modifier
            .width(width)
            .padding(horizontal = 2.dp),
    )
}

@Composable
private fun TsRow(row: TsAuditRow) {
    // This must stay exhaustive, so every new TsKind needs a color here.
    val statusColor = when (row.kind) {
        TsKind.TP -> AstroColors.green
        TsKind.SL -> AstroColors.red
        TsKind.WATCHING -> AstroColors.gold
    }
    Row(
        modifier = Modifier
            .height(23.dp)
            .padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed widths keep the columns lined up from row to row. Together they take 704dp.
        TsCell(row.close, 64.dp, align = TextAlign.Start)
        TsCell(row.strategy, 50.dp, align = TextAlign.Start, color = AstroColors.textStrong)
        // Exact match only. Any side other than "BUY", including lower case or empty, shows red.
        TsCell(row.side, 36.dp, align = TextAlign.Start, color = if (row.side == "BUY") AstroColors.green else AstroColors.red)
        TsCell(row.entry, 53.dp, align = TextAlign.End)
        TsCell(row.exit, 51.dp, align = TextAlign.End)
        TsCell(row.finalStatus, 63.dp, align = TextAlign.Start, color = statusColor)
        TsCell(row.tp, 53.dp, align = TextAlign.End, color = AstroColors.gold)
        TsCell(row.sl, 53.dp, align = TextAlign.End, color = AstroColors.green)
        // The sign is read from the formatted text, not a parsed number. Only a trimmed value
        // starting with "-" turns red, so empty, "0" and "+" values show green.
        TsCell(row.pnlTs, 53.dp, align = TextAlign.End, color = if (row.pnlTs.trim().startsWith("-")) AstroColors.red else AstroColors.green)
        TsCell(row.estFull, 66.dp, align = TextAlign.End, color = AstroColors.gold)
        // Same text-based sign test as pnlTs, but non-negative values show gold.
        TsCell(row.diff, 52.dp, align = TextAlign.End, color = if (row.diff.trim().startsWith("-")) AstroColors.red else AstroColors.gold)
        TsCell(row.note, 110.dp, align = TextAlign.Start, color = AstroColors.muted)
    }
}
