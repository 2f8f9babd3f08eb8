/*
 * Renders the risk tab of the strategy screen as a card that edits a RiskConfig locally and
 * reports changes through two callbacks. Each field edit replaces the whole form state with a
 * data-class copy, so nothing reaches the caller until the save box passes the current form to
 * onSaveRisk. The news toggle is the exception: it updates the form and calls onToggleNews at
 * once, without waiting for save. Below the form, the supplied news list fills the remaining
 * height, either as scrollable rows or as a centred placeholder when empty.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.NewsItem
import id.astro.scalper.data.RiskConfig
import id.astro.scalper.data.currencySymbol
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.components.AstroToggle
import id.astro.scalper.ui.components.LabeledValueField
import id.astro.scalper.ui.icons.AstroIcons
import id.astro.scalper.ui.theme.AstroColors

// Risk settings tab: the global risk form fields, the save button,
// the news filter toggle and the upcoming news list.
@Composable
private fun RiskTab(
    risk: RiskConfig,
    currency: String = "USD",
    news: List<NewsItem>,
    onSaveRisk: (RiskConfig) -> Unit,
    onToggleNews: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on risk, so when the caller supplies a different RiskConfig the remembered state is
    // rebuilt from it and any unsaved edits are discarded; while risk stays equal, edits survive
    // recomposition.
    val form = remember(risk) { mutableStateOf(risk) }
    // Read from the form rather than from risk, so the Daily Loss and Daily Target labels follow
    // an unsaved toggle change. For example, with limitsInAcctCurrency true the labels use
    // currencySymbol(currency); otherwise they show a literal dollar sign whatever the currency
    // is.
    val limitSym = if (form.value.limitsInAcctCurrency) currencySymbol(currency) else "$"

    AstroCard(modifier = modifier, padding = 11.dp) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    AstroIcons.gear, null, Modifier.size(13.dp),
                    AstroColors.textStrong,
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    "Global Risk", color = AstroColors.textStrong,
                    fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(9.dp))

            // Row 1
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each field gets weight 1f, so the three fields in a row share its width equally
                // after the 8 dp gaps; each callback swaps in a copy with only its own property
                // changed.
                LabeledValueField("Risk / Trade (%)", form.value.riskPerTrade,
                    { form.value = form.value.copy(riskPerTrade = it) }, Modifier.weight(1f))
                LabeledValueField("Daily Loss ($limitSym)", form.value.dailyLoss,
                    { form.value = form.value.copy(dailyLoss = it) }, Modifier.weight(1f))
                LabeledValueField("Daily Target ($limitSym)", form.value.dailyTarget,
                    { form.value = form.value.copy(dailyTarget = it) }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(7.dp))
            DividerLine()
            Spacer(Modifier.height(7.dp))
            // Row 2
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                LabeledValueField("Max Trades / Day", form.value.maxTrades,
                    { form.value = form.value.copy(maxTrades = it) }, Modifier.weight(1f))
                LabeledValueField("Cooldown Close (s)", form.value.cooldownClose,
                    { form.value = form.value.copy(cooldownClose = it) }, Modifier.weight(1f))
                LabeledValueField("Guard Re-entry (min)", form.value.guardReentry,
                    { form.value = form.value.copy(guardReentry = it) }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(7.dp))
            DividerLine()
            Spacer(Modifier.height(7.dp))
            // Row 3
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                LabeledValueField("Lot Size (XAU)", form.value.lotSize,
                    { form.value = form.value.copy(lotSize = it) }, Modifier.weight(1f))
                LabeledValueField("Max Spread (XAU)", form.value.maxSpread,
                    { form.value = form.value.copy(maxSpread = it) }, Modifier.weight(1f))
                LabeledValueField("Guard Break (xATR)", form.value.guardBreak,
                    { form.value = form.value.copy(guardBreak = it) }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))

            Box(
                modifier = Modifier.fillMaxWidth().height(37.dp).clip(RoundedCornerShape(8.dp))
                    .background(Brush.horizontalGradient(listOf(Color(0xFFF7C64D), Color(0xFFF0B43A))))
                    .clickable { onSaveRisk(form.value) },
                contentAlignment = Alignment.Center,
            ) {
                Text("💾 Simpan Global Risk", color = Color(0xFF1A1200),
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(11.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF2A3038)))
            Spacer(Modifier.height(8.dp))

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("📰 Filter Berita", color = AstroColors.textStrong,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The switch shows the form's newsFilter, not risk's, so it reflects the local
                // value until a new risk arrives.
                AstroToggle(form.value.newsFilter) { enabled ->
                    form.value = form.value.copy(newsFilter = enabled, limitsInAcctCurrency = enabled)
                    // Called right after the local update, so the caller learns of the toggle
                    // immediately even if the form is never saved.
                    onToggleNews(enabled)
                }
            }
            Spacer(Modifier.height(7.dp))
            // weight(1f) inside the fillMaxSize column makes this box take all the height left
            // under the controls, so the news area grows or shrinks with the card.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF0F1216))
                    .border(1.dp, Color(0xFF2A3038), RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // An empty list shows only the centred placeholder text and no scroll container.
                if (news.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Tidak ada berita mendatang", color = AstroColors.muted, fontSize = 11.5.sp)
                    }
                } else {
                    // The scroll state is remembered inside this branch, so it exists only while
                    // the list is non-empty.
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        news.forEachIndexed { i, item ->
                            NewsRow(item)
                            // Separators go only between rows: with three items, lines are drawn
                            // after indexes 0 and 1 but not after 2.
                            if (i != news.lastIndex) {
                                Box(Modifier.fillMaxWidth().height(1.dp)
                                    .background(Color(0xFF222830)))
                            }
                        }
                    }
                }
            }
        }
    }
}
