package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import id.astro.scalper.data.DashboardState
import id.astro.scalper.data.StrategyItem
import id.astro.scalper.ui.theme.AstroColors

// Works out the visual state of a strategy row from the bot state,
// and draws the small ready/waiting badge.

private val WaitingOrange = Color(0xFFF59E0B)
private val NearReadyYellow = Color(0xFFFACC15)

@Composable
private fun StrategyReadyBadge(text: String, color: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.12f))
            .border(1.dp, color.copy(alpha = 0.55f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        Text(
            text,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun visualFor(strategy: StrategyItem, state: DashboardState): StrategyVisualState {
    // noTrade overrides everything. With no trade strategy named, each row's own flag decides;
    // otherwise only the row whose name matches it, ignoring case, counts as in position.
    val inPosition = !state.noTrade &&
        (if (state.tradeStrategy.isBlank()) strategy.inPosition
        else strategy.name.equals(state.tradeStrategy, ignoreCase = true))
    // Branch order sets priority: an inactive strategy shows as off even while the bot is stopped,
    // and a stopped bot or closed market hides an open position.
    val vs = when {
        !strategy.active -> StrategyVisual.DISABLED
        state.botStopped -> StrategyVisual.STOPPED
        state.marketClosed -> StrategyVisual.CLOSED
        inPosition -> StrategyVisual.IN_POSITION
        strategy.hasSignal -> StrategyVisual.READY
        strategy.met > 0 ->
            if (strategy.total > 0 && strategy.total - strategy.met <= 1) StrategyVisual.WAITING_NEAR
            else StrategyVisual.WAITING
        else -> StrategyVisual.SCANNING
    }
    val label = when (vs) {
        StrategyVisual.IN_POSITION -> "In Position"
        StrategyVisual.READY -> "Ready"
        StrategyVisual.WAITING, StrategyVisual.WAITING_NEAR ->
            if (strategy.total > 0) "Waiting (${strategy.met}/${strategy.total})" else "Waiting"
        StrategyVisual.SCANNING -> "Scanning"
        StrategyVisual.STOPPED -> "Bot Stopped"
        StrategyVisual.CLOSED -> "Market Closed"
        StrategyVisual.DISABLED -> "Inactive / Off"
    }
    // Active direction drives colour: SELL -> red, otherwise green.
    val direction = if (inPosition) state.tradeSide else strategy.signalSide
    val isSell = direction.equals("SELL", ignoreCase = true)
    val onColor = if (isSell) AstroColors.red else AstroColors.green
    val containerColor = if (isSell) Color(0xFF2A171A) else Color(0xFF17251F)
    return when (vs) {
        StrategyVisual.IN_POSITION, StrategyVisual.READY ->
            StrategyVisualState(vs, label, onColor, containerColor, onColor)
        StrategyVisual.WAITING ->
            StrategyVisualState(vs, label, WaitingOrange, Color(0xFF2A2114), WaitingOrange)
        StrategyVisual.WAITING_NEAR ->
            StrategyVisualState(vs, label, NearReadyYellow, Color(0xFF2D2A10), NearReadyYellow)
        StrategyVisual.SCANNING, StrategyVisual.STOPPED, StrategyVisual.CLOSED,
        StrategyVisual.DISABLED -> StrategyVisualState(
            vs, label, AstroColors.muted, Color(0xFF1B1F24), AstroColors.muted
        )
    }
}
