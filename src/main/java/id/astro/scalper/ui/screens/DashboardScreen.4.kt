package id.astro.scalper.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.DashboardState
import id.astro.scalper.data.StrategyItem
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.theme.AstroColors
import java.util.Locale
import kotlin.math.sin
import org.json.JSONObject

// Members declared elsewhere in this file and used here:
//   @Composable fun StrategyReadyBadge(text: String, color: Color)
//   private fun visualFor(strategy: StrategyItem, state: DashboardState): StrategyVisualState
//   private fun indicatorTextForSide(raw: String, side: String): String

private val dashboardOrder = listOf("Niejar", "Nathan", "Rauza", "Cheva", "Aries", "Cancer", "Virgo", "Libra")
private val WaitingOrange = Color(0xFFF59E0B)
private val NearReadyYellow = Color(0xFFFACC15)

@Composable
private fun ActiveStrategiesCard(
    strategies: List<StrategyItem>,
    state: DashboardState,
    strategyDetail: JSONObject?,
    onStrategyDetail: (String) -> Unit,
    onCloseStrategyDetail: () -> Unit,
) {
    // Keeps the dashboardOrder sequence and drops strategies whose names are not listed. If no
    // name matches at all, the incoming list is used as is. Either way at most 8 tiles are shown,
    // which is two rows of four.
    val shown = dashboardOrder
        .mapNotNull { wanted -> strategies.firstOrNull { it.name == wanted } }
        .ifEmpty { strategies }
        .take(8)
    val visuals = shown.associateWith { visualFor(it, state) }
    var selected by remember { mutableStateOf<StrategyItem?>(null) }
    // This is a count, not a flag. It counts both READY and IN_POSITION tiles and feeds the
    // "n/total" badge.
    val hasReady = visuals.values.count { it.visual == StrategyVisual.READY || it.visual == StrategyVisual.IN_POSITION }
    val anyWaitingNear = visuals.values.any { it.visual == StrategyVisual.WAITING_NEAR }
    val anyWaiting = visuals.values.any { it.visual == StrategyVisual.WAITING || it.visual == StrategyVisual.WAITING_NEAR }
    // A ready or in-position tile counts as a sell only by its cardBorder being AstroColors.red. A
    // change to how visualFor colours sell borders changes the card colour here too.
    val anyReadySell = visuals.values.any { (it.visual == StrategyVisual.READY || it.visual == StrategyVisual.IN_POSITION) && it.cardBorder == AstroColors.red }
    // Priority runs ready, then near-ready, then waiting, then neutral. Any single ready tile
    // decides the card colour regardless of the others.
    val cardBorderColor = when {
        hasReady > 0 -> if (anyReadySell) AstroColors.red else AstroColors.green
        anyWaitingNear -> NearReadyYellow
        anyWaiting -> WaitingOrange
        else -> AstroColors.border
    }
    // Coerced to at least 1 so an empty list shows "0/1" in the badge rather than "0/0".
    val totalStrats = shown.size.coerceAtLeast(1)
    // The 0.65 alpha is applied only to status colours. The neutral border is used unchanged.
    val dashCardBorder = if (cardBorderColor != AstroColors.border) cardBorderColor.copy(alpha = 0.65f) else AstroColors.border
    fun closeDetail() {
        selected = null
        onCloseStrategyDetail()
    }
    AstroCard(border = dashCardBorder, horizontal = 11.dp) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Strategi Aktif", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                StrategyReadyBadge("$hasReady/$totalStrats Siap", cardBorderColor)
            }
            Spacer(Modifier.height(7.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                shown.chunked(4).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { strategy ->
                            val visual = visuals.getValue(strategy)
                            val textColor = if (visual.visual == StrategyVisual.READY || visual.visual == StrategyVisual.IN_POSITION) Color.White else visual.accent
                            val strategyKey = strategy.backendKey
                            val openStrategy = {
                                selected = strategy
                                onStrategyDetail(strategyKey)
                            }
                            // The draw lambda is rebuilt only when visual changes, so its colour
                            // follows visual.cardBorder.
                            val sweepBrush = remember(visual) {
                                // Draws a thin wave along the top edge, easing in and out over the first and last 16% of the width.
                                val onDraw: DrawScope.() -> Unit = {
                                    val r = 6.dp.toPx()
                                    val left = r
                                    val right = size.width - r
                                    if (right > left) {
                                        val baseY = 1.dp.toPx()
                                        val peakY = 5.dp.toPx()
                                        val edge = 0.16f
                                        val path = Path()
                                        path.moveTo(left, 0f)
                                        val steps = 40
                                        // There are 41 samples, since 0..40 is inclusive. For
                                        // example, at t = 0.08 the curve is sin(0.5·π/2) ≈ 0.707,
                                        // giving y ≈ 4·0.707 + 1 ≈ 3.8dp. The flat middle sits at
                                        // 5dp and both ends sit at 1dp.
                                        for (i in 0..steps) {
                                            val t = i.toFloat() / steps
                                            val x = (right - left) * t + left
                                            val curve = when {
                                                t < edge -> sin(t / edge * (Math.PI / 2.0)).toFloat()
                                                t > 1f - edge -> sin((1f - t) / edge * (Math.PI / 2.0)).toFloat()
                                                else -> 1f
                                            }
                                            val y = (peakY - baseY) * curve + baseY
                                            path.lineTo(x, y)
                                            // Returning to y = 0 and closing back to the start
                                            // fills the band between the top edge and the curve,
                                            // instead of stroking a line.
                                            if (i == steps) {
                                                path.lineTo(right, 0f)
                                                path.close()
                                            }
                                        }
                                        drawPath(path = path, color = visual.cardBorder)
                                    }
                                }
                                onDraw
                            }
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(44.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(visual.background)
                                    .border(1.dp, visual.cardBorder.copy(alpha = 0.65f), RoundedCornerShape(6.dp))
                                    .clickable(onClick = openStrategy)
                            ) {
                                Canvas(Modifier.matchParentSize(), sweepBrush)
                                Column(
                                    Modifier
                                        .fillMaxSize()
                                        .padding(start = 9.dp, top = 6.dp, end = 4.dp, bottom = 4.dp),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        Text(strategy.name, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
                                        if (visual.visual == StrategyVisual.READY) {
                                            // Any signalSide other than exactly "SELL", including
                                            // blank or lower-case, shows the up arrow.
                                            val isUp = strategy.signalSide != "SELL"
                                            Text(if (isUp) "▲" else "▼", color = if (isUp) AstroColors.green else AstroColors.red, fontSize = 10.sp, fontWeight = FontWeight.Bold, lineHeight = 10.sp)
                                        }
                                    }
                                    Text(
                                        visual.label,
                                        color = textColor,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontStyle = if (visual.visual == StrategyVisual.SCANNING || visual.visual == StrategyVisual.STOPPED || visual.visual == StrategyVisual.CLOSED) FontStyle.Italic else FontStyle.Normal,
                                        lineHeight = 10.sp,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                        // Pads a short last row with weighted spacers so its tiles keep the same
                        // quarter width. For example, with 6 strategies the second row gets 2
                        // tiles and 2 spacers.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
    // The visual is recomputed from the current state each time, so the dialog follows live
    // updates while open.
    selected?.let { strategy ->
        val visual = visualFor(strategy, state)
        val strategyKey = strategy.backendKey
        // Keyed by strategyKey, so opening another strategy starts with the config list collapsed.
        var showConfig by androidx.compose.runtime.remember(strategyKey) { mutableStateOf(false) }
        // A detail is used only when its "name" is blank or equals this strategy's backendKey
        // exactly. A detail naming another strategy is ignored, so every field below falls back to
        // the StrategyItem values.
        val detailOwner = strategyDetail?.takeIf { detail ->
            val ownerName = detail.optString("name")
            ownerName.isBlank() || ownerName == strategy.backendKey
        }
        val detailIndicators = detailOwner?.optJSONArray("indicators")
        // A missing key keeps the StrategyItem's count. Without a matching detail, the item's
        // counts are used directly.
        val met = detailOwner?.optInt("met", strategy.met) ?: strategy.met
        val total = detailOwner?.optInt("total", strategy.total) ?: strategy.total
        val direction = detailOwner?.optJSONObject("direction")
        val allowedSidesJson = direction?.optJSONArray("allowed_sides")
        val rawAllowedSides = buildList {
            if (allowedSidesJson != null) {
                // Locale.ROOT keeps the upper-casing independent of the device language, so "buy"
                // always becomes "BUY".
                for (i in 0 until allowedSidesJson.length()) add(allowedSidesJson.optString(i, "").uppercase(Locale.ROOT))
            }
        }
        // Blank entries are dropped. If nothing remains, strategy.allowedSides is used, so an
        // all-blank server list counts as no list.
        val allowedSides = rawAllowedSides.filter { it.isNotBlank() }.ifEmpty { strategy.allowedSides }
        // optDouble yields NaN for a missing or non-numeric value, so NaN is treated as absent and
        // the StrategyItem value is used.
        val buyTrigger = direction?.optDouble("buy_trigger")?.takeIf { !it.isNaN() } ?: strategy.buyTrigger
        val sellTrigger = direction?.optDouble("sell_trigger")?.takeIf { !it.isNaN() } ?: strategy.sellTrigger
        val ema = direction?.optDouble("ema")?.takeIf { !it.isNaN() } ?: strategy.ema
        val activeSide = direction?.optString("active_side").orEmpty().uppercase(Locale.ROOT)
        // Side precedence: an open trade on this strategy comes first, then a live signal, then
        // the server's active_side, then a sole allowed side, else blank. The trade match compares
        // tradeStrategy with the display name, case-insensitively, not with backendKey.
        val preciseSide = when {
            !state.noTrade && strategy.name.equals(state.tradeStrategy, ignoreCase = true) -> state.tradeSide.uppercase(Locale.ROOT)
            strategy.hasSignal && strategy.signalSide.isNotBlank() -> strategy.signalSide.uppercase(Locale.ROOT)
            activeSide.isNotBlank() -> activeSide
            allowedSides.size == 1 -> allowedSides[0]
            else -> ""
        }
        val configMap = detailOwner?.optJSONObject("config")
        val indicatorCount = detailIndicators?.length() ?: strategy.indicators.size
        // Lists the names of up to 3 failing checks, preferring the server's indicator array over
        // strategy.indicators. Non-object entries and blank names are skipped.
        val blockers = if (detailIndicators != null) buildList {
            for (i in 0 until detailIndicators.length()) {
                val item = detailIndicators.optJSONObject(i) ?: continue
                if (!item.optBoolean("ok", false)) add(item.optString("name", ""))
            }
        } else {
            strategy.indicators.filterNot { it.ok }.map { it.name }
        }.filter { it.isNotBlank() }.take(3)
        // A total of 0 never counts as ready. "Memuat detail..." appears only when there is no
        // matching detail and no failing indicator names.
        val statusDetail = when {
            met >= total && total > 0 -> "Signal siap ($met/$total)"
            blockers.isNotEmpty() -> "Menunggu ${blockers.joinToString(" + ")} ($met/$total)"
            detailOwner != null -> visual.label
            else -> "Memuat detail..."
        }
        val directionLabel = when {
            allowedSides.size == 1 && allowedSides[0] == "BUY" -> "LONG ONLY"
            allowedSides.size == 1 && allowedSides[0] == "SELL" -> "SHORT ONLY"
            // An empty list means no direction yet. Two sides, or one side that is neither BUY nor
            // SELL, shows as DUAL SIDE.
            allowedSides.isEmpty() -> "MENUNGGU ARAH"
            else -> "DUAL SIDE"
        }
        // Locale.US keeps a dot as the decimal separator, so 2345.678 becomes "2345.68". A missing
        // value shows "-".
        val buyText = buyTrigger?.let { "%.2f".format(Locale.US, it) } ?: "-"
        val sellText = sellTrigger?.let { "%.2f".format(Locale.US, it) } ?: "-"
        val emaText = ema?.let { "%.2f".format(Locale.US, it) } ?: "-"
        val configRows = if (configMap != null) buildList {
            val keys = configMap.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Every config value is shown through opt().toString(), in the order
                // JSONObject.keys() yields them.
                add(key to configMap.opt(key).toString())
            }
        } else strategy.config
        // A known side shows only that side's trigger. With no side, every allowed side is shown,
        // and both are shown when the allowed list is empty.
        val showBuy = preciseSide == "BUY" || (preciseSide.isBlank() && (allowedSides.isEmpty() || "BUY" in allowedSides))
        val showSell = preciseSide == "SELL" || (preciseSide.isBlank() && (allowedSides.isEmpty() || "SELL" in allowedSides))
        AlertDialog(
            onDismissRequest = ::closeDetail,
            confirmButton = { TextButton(onClick = ::closeDetail) { Text("Tutup", color = AstroColors.gold) } },
            title = { Text(strategy.name, color = AstroColors.textStrong, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
            text = {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Text(visual.label, color = if (visual.visual == StrategyVisual.READY || visual.visual == StrategyVisual.IN_POSITION) Color.White else visual.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(statusDetail, color = AstroColors.muted, fontSize = 11.sp)
                    // Stage falls back from the server value to strategy.stage, then to "-".
                    Text("$strategyKey · XAUUSD · ${(detailOwner?.optString("stage") ?: "").ifBlank { strategy.stage.ifBlank { "-" } }}", color = AstroColors.mutedDim, fontSize = 10.sp)
                    Text((detailOwner?.optString("description") ?: "").ifBlank { strategy.description }, color = AstroColors.muted, fontSize = 11.sp)
                    if (detailOwner == null) Text("Memuat detail dari server...", color = AstroColors.mutedDim, fontSize = 10.sp)
                    // The direction box is shown only when there is a side or a trigger to
                    // display.
                    if (allowedSides.isNotEmpty() || buyTrigger != null || sellTrigger != null) {
                        Box(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0x263B82F6)).border(1.dp, Color(0x8060A5FA), RoundedCornerShape(6.dp)).padding(8.dp)
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text("ARAH YANG DITUNGGU: $directionLabel", color = Color(0xFF93C5FD), fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                                if (showBuy) Text("BUY: close > $buyText", color = AstroColors.text, fontSize = 10.5.sp)
                                if (showSell) Text("SELL: close < $sellText", color = AstroColors.text, fontSize = 10.5.sp)
                                Text("EMA: $emaText", color = AstroColors.muted, fontSize = 10.sp)
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("Cek Indikator", color = Color(0xFF60A5FA), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                        // Green needs every check met and total > 0. Any gap of one or less turns
                        // yellow, so 0/0 is yellow and so is met above total.
                        val ratioColor = when {
                            met == total && total > 0 -> AstroColors.green
                            total - met <= 1 -> NearReadyYellow
                            met > 0 -> WaitingOrange
                            else -> AstroColors.muted
                        }
                        Text("$met/$total OK", color = ratioColor, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                    }
                    // An empty or missing server array falls back to strategy.indicators.
                    // Non-object entries in the array are skipped.
                    if (detailIndicators != null && indicatorCount > 0) {
                        for (i in 0 until indicatorCount) {
                            val item = detailIndicators.optJSONObject(i) ?: continue
                            val ok = item.optBoolean("ok", false)
                            val value = item.optString("value", "")
                            val rawDetail = item.optString("detail", "").ifBlank { item.optString("desc", "") }
                            // Text precedence is detail, then desc, then value, then a default
                            // chosen by ok. A value of "-" counts as empty.
                            val detailText = when {
                                rawDetail.isNotBlank() -> rawDetail
                                value.isNotBlank() && value != "-" -> value
                                ok -> "kondisi terpenuhi"
                                else -> "belum ada kondisi"
                            }
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(5.dp)).background(if (ok) Color(0x1A22C55E) else Color(0x1AEF4444)).border(1.dp, if (ok) Color(0x6622C55E) else Color(0x55EF4444), RoundedCornerShape(5.dp)).padding(horizontal = 8.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(if (ok) "✓" else "✕", color = if (ok) AstroColors.green else AstroColors.red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(7.dp))
                                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                    Text(item.optString("name", "Indikator"), color = if (ok) AstroColors.green else AstroColors.red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    Text(indicatorTextForSide(detailText, preciseSide), color = AstroColors.muted, fontSize = 10.sp)
                                }
                            }
                        }
                    } else {
                        strategy.indicators.forEach { indicator ->
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(5.dp)).background(if (indicator.ok) Color(0x1A22C55E) else Color(0x1AEF4444)).padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(if (indicator.ok) "✓" else "✕", color = if (indicator.ok) AstroColors.green else AstroColors.red, fontSize = 12.sp)
                                Spacer(Modifier.width(7.dp))
                                Text(indicator.name, color = if (indicator.ok) AstroColors.green else AstroColors.red, fontSize = 11.sp)
                                // A blank value or "-" omits the value text.
                                if (indicator.value.isNotBlank() && indicator.value != "-") {
                                    Text(indicatorTextForSide(indicator.value, preciseSide), color = AstroColors.muted, fontSize = 10.sp)
                                }
                            }
                        }
                    }
                    if (configRows.isNotEmpty()) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(5.dp))
                                .clickable { showConfig = !showConfig }
                                .padding(vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Parameter Config", color = Color(0xFF60A5FA), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.weight(1f))
                            Text(if (showConfig) "▾" else "▸", color = Color(0xFF60A5FA), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                        if (showConfig) {
                            // At most 16 config rows are listed.
                            configRows.take(16).forEach { (key, value) ->
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                    Text(key, color = AstroColors.muted, fontSize = 10.sp)
                                    Text(value, color = AstroColors.gold, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                                }
                            }
                        }
                    }
                }
            },
            containerColor = AstroColors.card,
        )
    }
}
