package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.LogEntry
import id.astro.scalper.ui.theme.AstroColors

// One log row: time stamp, an optional status icon, an optional moon icon, then the cleaned text.
@Composable
private fun LogLine(entry: LogEntry) {
    val isEntry = Regex("", RegexOption.IGNORE_CASE).containsMatchIn(entry.text)
    val isSell = isEntry && Regex("", RegexOption.IGNORE_CASE).containsMatchIn(entry.text)
    val isBuy = isEntry && Regex("", RegexOption.IGNORE_CASE).containsMatchIn(entry.text)
    val hasBeSl = entry.text.contains("", ignoreCase = true)
    val hasRedSl = hasBeSl.not() && entry.text.contains("Hit SL", ignoreCase = true)

    val logIcon = when {
        hasBeSl -> ""
        isSell -> ""
        isBuy -> ""
        hasRedSl -> ""
        else -> ""
    }
    val iconColor = when {
        hasBeSl -> AstroColors.green
        isSell -> AstroColors.red
        isBuy -> AstroColors.green
        else -> AstroColors.red
    }
    val cleanText = entry.text.replace(Regex(""), "").trim()
    val isMarketClosed = cleanText.startsWith("Market Closed", ignoreCase = true)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("[${entry.time}] ", color = AstroColors.textStrong, fontSize = 10.sp, maxLines = 1)
        if (logIcon.isNotEmpty()) {
            Text(logIcon, color = iconColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.width(3.dp))
        }
        if (isMarketClosed) {
            MoonIcon(color = AstroColors.muted)
            Spacer(Modifier.width(3.dp))
        }
        Text(cleanText, color = logColor(cleanText), fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

// Reduces an indicator text to the part that concerns the given side (BUY or SELL).
private fun indicatorTextForSide(raw: String, side: String): String {
    val text = raw.trim()
    if (text.isBlank()) return text
    val tf = side.uppercase()
    val combined = Regex("", RegexOption.IGNORE_CASE)
    val match = combined.find(text)
    if (match != null) {
        var seq = match.groupValues[1]
        val buyLow = match.groupValues[2]
        val sellHigh = match.groupValues[5]
        if (tf == "SELL") {
            val c = seq.replace(',', '.').toDoubleOrNull()
            val h = sellHigh.toDoubleOrNull()
            seq = if (c != null && h != null) seq + (if (c > h) " > " else " < ") + sellHigh else "$seq (SELL)"
        } else if (tf == "BUY") {
            val c = seq.replace(',', '.').toDoubleOrNull()
            val l = buyLow.toDoubleOrNull()
            seq = if (c != null && l != null) seq + (if (c < l) " < " else " > ") + buyLow else "$seq (BUY)"
        }
        return seq
    }
    if (tf == "SELL") text.indexOf("SELL", ignoreCase = true).takeIf { it >= 0 }?.let { return text.substring(it).trim().trimEnd(*charArrayOf()) }
    if (tf == "BUY") text.indexOf("BUY", ignoreCase = true).takeIf { it >= 0 }?.let {
        val e = text.indexOf(" / SELL", ignoreCase = true)
        return if (e > it) text.substring(it, e).trim().trimEnd(*charArrayOf()) else text.substring(it).trim().trimEnd(*charArrayOf())
    }
    return text.substringBefore(" (").trim().ifBlank { text }
}

private fun logColor(text: String): Color =
    when {
        text.contains("", ignoreCase = true) -> AstroColors.green
        text.contains("Hit SL", ignoreCase = true) || text.contains("loss", ignoreCase = true) -> AstroColors.red
        text.contains("Hit TP", ignoreCase = true) || text.contains("profit", ignoreCase = true) -> AstroColors.green
        text.contains("+$") -> AstroColors.green
        text.contains("-$") -> AstroColors.red
        else -> AstroColors.muted
    }
