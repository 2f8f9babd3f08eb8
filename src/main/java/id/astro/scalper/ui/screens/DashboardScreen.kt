package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.DashboardState
import id.astro.scalper.data.StrategyItem
import id.astro.scalper.ui.components.PageHeader
import id.astro.scalper.ui.components.StatusRow
import id.astro.scalper.ui.components.WeekStrip
import id.astro.scalper.ui.theme.AstroColors
import org.json.JSONObject

private val dashboardOrder = listOf(
    "Kestrel", "Falcon", "Heron", "Osprey", "Aries", "Cancer", "Virgo", "Libra",
)
private val WaitingOrange = Color(0xFFF59E0B)
private val NearReadyYellow = Color(0xFFFACC15)
private val BeSilver = Color(0xFFC0C6CF)

// Main dashboard: header, status row, week strip, an optional account-switching banner,
// and the card column below.
@Composable
fun DashboardScreen(
    state: DashboardState,
    strategies: List<StrategyItem>,
    onPower: () -> Unit,
    onTradeAction: (String, String) -> Unit,
    onOpenChart: () -> Unit,
    strategyDetail: JSONObject? = null,
    onStrategyDetail: (String) -> Unit = {},
    onCloseStrategyDetail: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize().padding(start = 11.dp, end = 14.dp)) {
        PageHeader("ASTRo Scalper", "Automated Scalping-Trading Robot", onPower)
        // The account mode is shown only while the label is exactly "Connected". Any other label,
        // including one that differs only in case, leaves the mode blank and passes false as the
        // connected flag.
        StatusRow(
            if (state.connectionLabel == "Connected") state.accountMode else "",
            state.connectionLabel,
            state.brokerTime,
            state.wibTime,
            state.connectionLabel == "Connected",
        )
        WeekStrip(state.activeDay)
        if (state.switchingAccount) {
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF1A1A1F))
                    .border(1.dp, Color(0xFF333333), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    Modifier.size(14.dp), color = AstroColors.green, strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = state.switchingText.ifBlank { "Menghubungkan ke akun baru…" },
                    color = Color(0xFFAAAAAA), fontSize = 12.sp,
                )
            }
        }
        // Below a height breakpoint the card sequence scrolls; otherwise the cards stay
        // pinned to the top with a weighted spacer taking the spare space at the bottom.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // maxHeight is the space left after the header, status row, week strip and the
            // switching banner, because of weight(1f). Showing the banner can therefore move a
            // borderline screen into the scrolling layout.
            if (maxHeight < 620.dp) {
                // The scroll state is remembered only inside this branch. Moving to the pinned
                // layout and back starts again at the top.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    Spacer(Modifier.height(12.dp))
                    EquityCard(state)
                    Spacer(Modifier.height(12.dp))
                    ActiveStrategiesCard(strategies, state, strategyDetail, onStrategyDetail, onCloseStrategyDetail)
                    Spacer(Modifier.height(12.dp))
                    OpenPositionCard(state, onTradeAction, onOpenChart)
                    Spacer(Modifier.height(12.dp))
                    LogTicker(state)
                    // A fixed trailing spacer is used here because a scrolling column has no
                    // bounded height to split with weight.
                    Spacer(Modifier.height(12.dp))
                }
            } else {
                Column(Modifier.fillMaxSize()) {
                    Spacer(Modifier.height(12.dp))
                    EquityCard(state)
                    Spacer(Modifier.height(12.dp))
                    ActiveStrategiesCard(strategies, state, strategyDetail, onStrategyDetail, onCloseStrategyDetail)
                    Spacer(Modifier.height(12.dp))
                    OpenPositionCard(state, onTradeAction, onOpenChart)
                    Spacer(Modifier.height(12.dp))
                    LogTicker(state)
                    // Taking the leftover height keeps the cards at the top. This works only
                    // because this column is not scrollable and its height is fixed by the box.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
