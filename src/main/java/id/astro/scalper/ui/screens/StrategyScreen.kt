/*
 * Shows the strategy-and-risk screen: a header, a three-way tab bar and the body of the selected
 * tab. Its only state is the selected tab index. Every list, config and backtest status arrives as
 * a parameter, and every edit leaves through a callback, so the caller stores settings and runs
 * backtests.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.AppPrefs
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.BacktestConfig
import id.astro.scalper.data.BacktestResultUi
import id.astro.scalper.data.NewsItem
import id.astro.scalper.data.RiskConfig
import id.astro.scalper.data.StrategyItem
import id.astro.scalper.data.currencySymbol
import id.astro.scalper.ui.components.ActivePill
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.components.AstroToggle
import id.astro.scalper.ui.components.CheckBoxGreen
import id.astro.scalper.ui.components.LabeledPickerField
import id.astro.scalper.ui.components.LabeledValueField
import id.astro.scalper.ui.components.PageHeader
import id.astro.scalper.ui.components.SegmentedTabs
import id.astro.scalper.ui.components.Sparkline
import id.astro.scalper.ui.icons.AstroIcons
import id.astro.scalper.ui.theme.AstroColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun StrategyScreen(
    strategies: List<StrategyItem>,
    risk: RiskConfig,
    currency: String = "USD",
    news: List<NewsItem>,
    backtest: BacktestConfig,
    backtestRunning: Boolean,
    backtestResult: BacktestResultUi?,
    backtestError: String?,
    onToggleStrategy: (String) -> Unit,
    onSaveRisk: (RiskConfig) -> Unit,
    onToggleNews: (Boolean) -> Unit,
    onRunBacktest: (BacktestConfig) -> Unit,
    modifier: Modifier = Modifier,
) {
    // "Manajemen Risiko" = risk management, "Strategi" = strategy, "Backtest" = backtest.
    val tabs = listOf("Manajemen Risiko", "Strategi", "Backtest")
    // Index into tabs, starting on the risk tab. Plain remember keeps it only while the screen
    // stays in composition, so returning later starts again at 0.
    var tab by remember { mutableIntStateOf(0) }
    Column(modifier.fillMaxSize().padding(start = 11.dp, end = 14.dp)) {
        PageHeader("Strategy & Risk", "Automated Scalping-Trading Robot")
        Spacer(Modifier.height(11.dp))
        // Tapping a tab passes its index to the lambda, which writes tab and recomposes the body
        // below.
        SegmentedTabs(tabs, tab, { tab = it }, height = 39.dp, textSize = 11.4f)
        Spacer(Modifier.height(8.dp))
        // The Risk tab lays itself out; the other tabs share one scrolling column.
        if (tab == 0) {
            RiskTab(
                risk, currency, news, onSaveRisk, onToggleNews,
                Modifier.weight(1f).fillMaxWidth().padding(bottom = 18.dp),
            )
        } else {
            // weight(1f) limits this column to the height left under the header and tabs, which
            // gives verticalScroll a bounded area to scroll within.
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Any index other than 1 shows the backtest tab; with three tabs, that is only
                // index 2.
                when (tab) {
                    1 -> StrategyListTab(strategies, onToggleStrategy)
                    else -> BacktestTab(
                        strategies, currency, backtest, backtestRunning,
                        backtestResult, backtestError, onRunBacktest,
                    )
                }
                Spacer(Modifier.height(18.dp))
            }
        }
    }
}

/*
 * Renders the risk tab of the strategy screen as a card that edits a RiskConfig locally and
 * reports changes through two callbacks. Each field edit replaces the whole form state with a
 * data-class copy, so nothing reaches the caller until the save box passes the current form to
 * onSaveRisk. The news toggle is the exception: it updates the form and calls onToggleNews at
 * once, without waiting for save. Below the form, the supplied news list fills the remaining
 * height, either as scrollable rows or as a centred placeholder when empty.
 */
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
                    form.value = form.value.copy(newsFilter = enabled)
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

/*
 * Provides small Compose pieces for a strategy screen: two helpers that read and replace a
 * RiskConfig held in a MutableState, a thin divider, and one row of a news list. Assigning through
 * the helper is what notifies composables that read the state, so they recompose. The news row
 * puts a stretching title and time column on the left and the impact label on the right.
 */
/**
 * Swaps in the whole config object; Compose tracks the assignment, not changes inside the object.
 */
private fun setRiskConfig(form: MutableState<RiskConfig>, config: RiskConfig) { form.value = config }

/**
 * Reading this inside a composable subscribes that composable to later replacements.
 */
private fun getRiskConfig(form: MutableState<RiskConfig>): RiskConfig {
    return form.value
}

@Composable
private fun DividerLine() {
    // Full-width bar 1dp tall with a fixed dark fill, used as a separator.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color(0xFF2A3038))
    )
}

@Composable
private fun NewsRow(item: NewsItem) {
    // A fixed 37dp height fits the title and time lines at 10.5sp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(37.dp)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column the width left after the impact label, so long titles
        // shrink rather than push the label off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                item.title,
                color = AstroColors.textStrong,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The time line is limited to one line but has no ellipsis, so overlong text is cut
            // off.
            Text(
                item.time,
                color = AstroColors.mutedDim,
                fontSize = 10.5.sp,
                maxLines = 1
            )
        }
        // High-impact news is shown in red, everything else in gold
        Text(
            item.impact,
            color = if (item.impact.equals("High", true)) AstroColors.red else AstroColors.gold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/*
 * Renders the strategy list tab: a count of active strategies, then one row per strategy inside a
 * card. Tapping a row's checkbox area reports the strategy's backend key through onToggle, and
 * tapping elsewhere on the row opens an inline configuration card. Only one strategy is expanded
 * at a time, tracked by a remembered nullable key. The list is never changed here, so checkboxes
 * and pills only update when the caller passes in new items.
 */
@Composable
private fun StrategyListTab(
    strategies: List<StrategyItem>,
    onToggle: (String) -> Unit,
) {
    // Holds the backend key of the single expanded strategy, or null when none is open; it
    // survives recomposition but is lost when this composable leaves the composition.
    val expanded = remember { mutableStateOf<String?>(null) }
    // Counts only active items, so three strategies with two active show "2 of 3 selected"; an
    // empty list shows "0 of 0 selected".
    val selectedCount = strategies.count { it.active }

    Text(
        "$selectedCount of ${strategies.size} selected",
        color = AstroColors.muted,
        fontSize = 11.sp,
        modifier = Modifier.padding(bottom = 7.dp),
    )

    AstroCard(padding = 0.dp) {
        Column(modifier = Modifier.padding(horizontal = 11.dp)) {
            strategies.forEachIndexed { index, strategy ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(49.dp)
                        .clickable {
                            // Tapping the open row closes it, and tapping another row replaces the
                            // key, which closes the previous one. Strategies sharing a backendKey
                            // expand and collapse together.
                            if (expanded.value == strategy.backendKey) expanded.value = null
                            else expanded.value = strategy.backendKey
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This inner clickable takes taps in the 31dp checkbox area, so toggling a
                    // strategy does not also expand or collapse its row.
                    Box(
                        modifier = Modifier
                            .size(31.dp)
                            .clickable { onToggle(strategy.backendKey) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Shows strategy.active directly with no local state, so the tick changes
                        // only after onToggle leads the caller to supply an updated item.
                        CheckBoxGreen(checked = strategy.active)
                    }
                    Spacer(Modifier.width(9.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            strategy.name,
                            color = AstroColors.textStrong,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            strategy.description,
                            color = AstroColors.muted,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (strategy.active) ActivePill() else InactivePill()
                    Spacer(Modifier.width(6.dp))
                    // The same chevron is used whether the row is open or closed; an expanded row
                    // only shifts it 2dp to the right.
                    Icon(
                        AstroIcons.chevronRight,
                        contentDescription = null,
                        tint = AstroColors.mutedDim,
                        modifier = Modifier
                            .size(13.dp)
                            .then(if (expanded.value == strategy.backendKey) Modifier.padding(start = 2.dp) else Modifier),
                    )
                }
                // The editor sits inside the same column, directly below its row and above the
                // divider, pushing later rows down.
                if (expanded.value == strategy.backendKey) {
                    StrategyEditorCard(strategy)
                }
                // Dividers are drawn only between rows, never after the last one.
                if (index != strategies.lastIndex) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Color(0xFF2A3038)),
                    )
                }
            }
        }
    }
}

/*
 * Draws a private status badge, dark rounded fill behind muted bold text reading INACTIVE / OFF,
 * taking no parameters so every use looks the same.
 */
@Composable
private fun InactivePill() {
    // Clip precedes background so the fill follows the 9 dp corners; padding comes last, so the
    // fill surrounds the text.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFF24282E))
            .padding(horizontal = 7.dp, vertical = 3.dp)
    ) {
        Text("INACTIVE / OFF", color = AstroColors.muted, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
    }
}

/*
 * Draws the backtest tab: a form card that edits a backtest configuration, and below it a result
 * card when a result exists. BacktestTab keeps its own editable copy of the incoming
 * BacktestConfig. Every picker and value field replaces that copy with a version that has one
 * field changed. The caller only sees the edits when Run is pressed, through onRun. The running,
 * result and error values come from the caller and are only displayed here. An effect keeps the
 * selected strategy valid whenever the strategy list or the config changes.
 */
// Backtest tab: the settings form, the parameter list, the run button and
// the result card.
@Composable
private fun BacktestTab(
    strategies: List<StrategyItem>,
    currency: String = "USD",
    config: BacktestConfig,
    running: Boolean,
    result: BacktestResultUi?,
    error: String?,
    onRun: (BacktestConfig) -> Unit,
) {
    // Local copy of the config — edits stay here until the user presses
    // "Run Backtest"; it is reset whenever a new config comes in.
    var form by remember(config) { mutableStateOf(config) }

    // Keyed on both strategies and config, so it runs again after a new list arrives or after
    // remember(config) has reset the form. If the selected name is missing from a non-empty list,
    // the first strategy is chosen. For example, with strategies A and B and form.strategy C, the
    // form becomes A. An empty list leaves the form unchanged, so a saved name survives until
    // strategies load.
    LaunchedEffect(strategies, config) {
        if (strategies.isNotEmpty() && strategies.none { it.name == form.strategy }) {
            form = form.copy(strategy = strategies.first().name)
        }
    }

    // With no strategies loaded, the picker still gets one fixed option instead of an empty list.
    // That name only enters the form if the user picks it.
    val strategyNames = strategies.map { it.name }.ifEmpty { listOf("Aries") }

    // The form card and the result card further down are siblings, so the result shows below the
    // form rather than inside it.
    AstroCard(padding = 11.dp) {
        Column {
            Text("Mesin Backtest", color = AstroColors.textStrong, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))

            // Locked pair, shown as a single chip.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF11251D))
                    .border(1.dp, AstroColors.green, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The chip text is fixed and does not read form.symbol, so it stays the same
                // whatever the symbol picker holds.
                Text("XAUUSD", color = AstroColors.green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(9.dp))
            // Assigning form goes through the state delegate, which triggers recomposition. Only
            // the local copy changes; the config passed in by the caller is never modified.
            LabeledPickerField(
                label = "Strategi",
                value = form.strategy,
                options = strategyNames,
                onSelect = { form = form.copy(strategy = it) },
            )
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The only option is XAUUSD. Whatever symbol the incoming config held is still
                // shown as the current value until the user picks again.
                LabeledPickerField(
                    label = "Symbol",
                    value = form.symbol,
                    options = listOf("XAUUSD"),
                    onSelect = { form = form.copy(symbol = it) },
                    modifier = Modifier.weight(1f),
                )
                // No parsing or range check happens here. Whatever the field hands back is stored
                // in the form and passed on unchanged to onRun.
                LabeledValueField(
                    label = "Candles (M5)",
                    value = form.candles,
                    onValueChange = { form = form.copy(candles = it) },
                    modifier = Modifier.weight(1f),
                    fieldHeight = 34.dp,
                )
            }
            Spacer(Modifier.height(8.dp))

            // "BACKTEST SETTINGS (MTS-STYLE)" block: deposit, lot, spread,
            // commission, slippage, leverage and model picker.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF11151A))
                    .border(1.dp, Color(0xFF242A32), RoundedCornerShape(6.dp))
                    .padding(9.dp),
            ) {
                Column {
                    Text(
                        "BACKTEST SETTINGS (MTS-STYLE)",
                        color = AstroColors.text,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.3.sp,
                    )
                    Spacer(Modifier.height(7.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        // The deposit and commission labels take their symbol from currency, which
                        // is USD when the caller leaves it out. Spread and slippage are labelled
                        // in points, not currency.
                        LabeledValueField(
                            label = "Deposit Awal (" + currencySymbol(currency) + ")",
                            value = form.deposit,
                            onValueChange = { form = form.copy(deposit = it) },
                            modifier = Modifier.weight(1f),
                            labelSize = 10.3f,
                            valueSize = 12.5f,
                            fieldHeight = 32.dp,
                        )
                        LabeledValueField(
                            label = "Lot Size",
                            value = form.lot,
                            onValueChange = { form = form.copy(lot = it) },
                            modifier = Modifier.weight(1f),
                            labelSize = 10.3f,
                            valueSize = 12.5f,
                            fieldHeight = 32.dp,
                        )
                    }
                    Spacer(Modifier.height(5.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        LabeledValueField(
                            label = "Spread (poin)",
                            value = form.spread,
                            onValueChange = { form = form.copy(spread = it) },
                            modifier = Modifier.weight(1f),
                            labelSize = 10.3f,
                            valueSize = 12.5f,
                            fieldHeight = 32.dp,
                        )
                        LabeledValueField(
                            label = "Komisi (" + currencySymbol(currency) + "/lot)",
                            value = form.commission,
                            onValueChange = { form = form.copy(commission = it) },
                            modifier = Modifier.weight(1f),
                            labelSize = 10.3f,
                            valueSize = 12.5f,
                            fieldHeight = 32.dp,
                        )
                    }
                    Spacer(Modifier.height(5.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        LabeledValueField(
                            label = "Slippage (poin)",
                            value = form.slippage,
                            onValueChange = { form = form.copy(slippage = it) },
                            modifier = Modifier.weight(1f),
                            labelSize = 10.3f,
                            valueSize = 12.5f,
                            fieldHeight = 32.dp,
                        )
                        // The leverage options are a fixed list of three ratios. The stored value
                        // is the chosen string itself, not a number.
                        LabeledPickerField(
                            label = "Leverage",
                            value = form.leverage,
                            options = listOf("1:100", "1:500", "1:1000"),
                            onSelect = { form = form.copy(leverage = it) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Spacer(Modifier.height(5.dp))
                    // The model picker sits outside any Row, so it takes the full width of the
                    // settings block. Its two options are stored as literal strings.
                    LabeledPickerField(
                        label = "Model",
                        value = form.model,
                        options = listOf("1-min OHLC", "Open Prices Only"),
                        onSelect = { form = form.copy(model = it) },
                    )
                }
            }
            Spacer(Modifier.height(9.dp))

            // Parameters — each field gets an equal share of the row width
            // (weight(1f) per column).
            Text("Parameters", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(5.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF0F1216))
                    .border(1.dp, Color(0xFF242A32), RoundedCornerShape(6.dp))
                    .padding(9.dp),
            ) {
                // Every parameter field has weight 1f, so the row is split evenly and each field
                // gets narrower as more parameters are added.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each entry is destructured into its name and value. The name becomes the
                    // fixed label and is reused as the key when the value is written back.
                    form.params.forEachIndexed { idx, (key, value) ->
                        LabeledValueField(
                            label = key,
                            value = value,
                            onValueChange = { updated ->
                                val current = form
                                val newParams = form.params.toMutableList()
                                newParams[idx] = key to updated
                                form = current.copy(params = newParams)
                            },
                            modifier = Modifier.weight(1f),
                            labelSize = 10f,
                            valueSize = 12f,
                            fieldHeight = 30.dp,
                        )
                    }
                }
            }

            // The Run button is the only place the local form is handed upward. After a run the
            // form is not reset; it keeps the user's edits until a different config arrives.
            Spacer(Modifier.height(10.dp))

            // Commit the form upward only when the user presses Run.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (running) Color(0xFF6F5A2A) else Color(0xFFF0B43A))
                    .clickable(enabled = !running) { onRun(form) },
                contentAlignment = Alignment.Center,
            ) {
                // The label follows the same running flag as the click handler, so the text and
                // the enabled state always agree.
                Text(if (running) "Menjalankan backtest..." else "Run Backtest", color = if (running) AstroColors.muted else Color(0xFF1A1200), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // The error text sits under the button. It does not disable Run, so the user can edit
            // the form and try again.
            if (error != null) {
                Spacer(Modifier.height(7.dp))
                Text(error, color = AstroColors.red, fontSize = 11.5.sp)
            }
        }
    }

    // The result card is drawn only when the caller supplies a result. Its numbers are shown
    // exactly as given, with no formatting applied here.
    if (result != null) {
        Spacer(Modifier.height(9.dp))
        AstroCard(padding = 10.dp) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Hasil Backtest", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text(result.net, color = AstroColors.green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(5.dp))
                // The four statistics share the row equally through weight 1f, each showing a
                // label above its value string.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    BacktestStat("Trades", result.trades, Modifier.weight(1f))
                    BacktestStat("Winrate", result.winrate, Modifier.weight(1f))
                    BacktestStat("PF", result.pf, Modifier.weight(1f))
                    BacktestStat("Max DD", result.maxDd, Modifier.weight(1f))
                }
                // The sparkline is drawn only when the equity series has at least two points. An
                // empty or single-point series adds neither the spacer nor the chart.
                if (result.equity.size > 1) {
                    Spacer(Modifier.height(7.dp))
                    Sparkline(
                        values = result.equity,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(58.dp),
                        fillTop = Color(0x333DDC97),
                    )
                }
            }
        }
    }
}

/*
 * Holds private helpers for a strategy and backtest configuration screen. The form value is a
 * `BacktestConfig` held in a Compose `MutableState`, which two accessors read and replace. A small
 * composable shows one labelled backtest figure. Raw strategy config arrives as a `JSONObject`, is
 * flattened to string pairs, and is then sorted into general, SL/TP and read-only groups, with
 * per-strategy inert keys left out.
 */
/**
 * Reading `.value` from a `MutableState` during composition subscribes the caller, so a later
 * `setFormValue` recomposes it.
 */
@JvmName("backtestFormValue")
private fun formValue(formDelegate: MutableState<BacktestConfig>): BacktestConfig =
    formDelegate.value

private fun setFormValue(
    formDelegate: MutableState<BacktestConfig>,
    config: BacktestConfig,
) {
    // Replaces the whole config object rather than mutating it, so readers see one consistent
    // snapshot.
    formDelegate.value = config
}

@Composable
private fun BacktestStat(label: String, value: String, modifier: Modifier = Modifier) {
    // Stacks the muted label above the bold value, both at 11sp, top-start aligned.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = label, color = AstroColors.muted, fontSize = 11.sp)
        Text(text = value, color = AstroColors.textStrong, fontWeight = FontWeight.Bold, fontSize = 11.sp)
    }
}

// ── Strategy Config helpers ──────────────────────────────────────────────────

/** Returns the set of config keys that are treated as inert (having no effect)
 *  for the given strategy key.
 */
private fun inertKeysFor(strategyKey: String): Set<String> = when (strategyKey) {
    "cancer_trend_persistence",
    "virgo_momentum_persistence",
    "aries_breakout_structure",
    "libra_expansion_breakout" -> setOf("logic", "trail_enable")
    "niejar_trend_breakout" -> setOf("sl_atr_mult", "tp_atr_mult")
    else -> emptySet()
}

/** Split a list of all config entries into (general, sl_tp, readonly) groups.
 *  skipKeys are excluded from all three groups. */
private fun categorizeStrategyFields(
    cfg: List<Pair<String, String>>,
    skipKeys: Set<String> = emptySet(),
): Triple<List<Pair<String, String>>, List<Pair<String, String>>, List<Pair<String, String>>> {
    val general = mutableListOf<Pair<String, String>>()
    val slTp = mutableListOf<Pair<String, String>>()
    val readonly = mutableListOf<Pair<String, String>>()

    // These keys go to general before any prefix rule is tried.
    val generalKeys = setOf("mode", "max_trades_per_day", "max_daily_loss_pct", "lot_size")
    val indicatorPrefixes = listOf("ema_", "rsi_", "bb_", "atr_")
    val sessionPrefixes = listOf("session_", "london_", "asia_", "hour")
    val slTpPrefixes = listOf("sl_", "tp_", "tp1_")
    val thresholdKeywords = listOf("spread", "threshold", "buffer", "min_")

    for ((k, v) in cfg) {
        // The "enabled" and "mode" keys never reach any group, even though "mode" is also in
        // `generalKeys`.
        if (k == "enabled" || k == "mode" || k in skipKeys) continue
        // The first matching rule wins, so order matters: "sl_buffer" goes to SL/TP before the
        // threshold check, and "atr_period" goes to read-only. Session and threshold rules match
        // anywhere in the key, so "max_hours" is read-only.
        val bucket = when {
            k in generalKeys -> general
            slTpPrefixes.any { k.startsWith(it) } -> slTp
            sessionPrefixes.any { k.contains(it) } -> readonly
            thresholdKeywords.any { k.contains(it) } -> readonly
            indicatorPrefixes.any { k.startsWith(it) } -> readonly
            else -> general
        }
        bucket.add(k to v)
    }
    return Triple(general, slTp, readonly)
}

/** Convert a JSONObject to a Map<String, String> preserving all non-null values as strings. */
private fun jsonToStringMap(obj: JSONObject?): Map<String, String> {
    if (obj == null) return emptyMap()
    // A linked map keeps keys in the order `keys()` yields them.
    val result = linkedMapOf<String, String>()
    for (k in obj.keys()) {
        if (!obj.isNull(k)) {
            // `toString()` renders numbers and booleans as text and nested objects or arrays as
            // JSON text.
            result[k] = obj.get(k).toString()
        }
    }
    return result
}

/** Whether the value string represents a boolean. */
private fun isBoolValue(v: String): Boolean =
    v.equals("true", ignoreCase = true) || v.equals("false", ignoreCase = true)

/*
 * Renders an editable card for one strategy's configuration. The config is split by
 * categorizeStrategyFields into general, SL/TP and read-only groups. The first two groups seed a
 * mutable form map, which the editable rows update one key at a time, while read-only fields are
 * only displayed. Save and Reset hand the form, the busy flag, the status holders, the coroutine
 * scope and the API client to doSave and doReset. While busy is set, both buttons ignore clicks.
 */
// Editor card for a strategy: its parameter rows, the reset and save actions, and the reset dialog.
@Composable
private fun StrategyEditorCard(strategy: StrategyItem) {
    val context = LocalContext.current
    // Remembered without keys, so one AstroApi, built from the application context, is reused
    // across recompositions of this card.
    val api = remember { AstroApi(AppPrefs(context.applicationContext)) }
    val scope = rememberCoroutineScope()
    // The split is recomputed only when strategy.config changes. inertKeysFor is passed the
    // strategy's backend key.
    val categorized = remember(strategy.config) {
        categorizeStrategyFields(strategy.config, inertKeysFor(strategy.backendKey))
    }
    val (general, sltp, readonly) = categorized
    // The form is keyed on backendKey, not on config, so a config change for the same strategy
    // refreshes the displayed groups but keeps edited form values. If a key sits in both general
    // and sltp, toMap keeps the later sltp value.
    val form = remember(strategy.backendKey) { mutableStateOf((general + sltp).toMap()) }
    // These flags are also keyed on backendKey, so switching to another strategy starts them
    // fresh: not busy, no status message and no open dialog.
    val busy = remember(strategy.backendKey) { mutableStateOf(false) }
    val saveStatus = remember(strategy.backendKey) { mutableStateOf<String?>(null) }
    val saveStatusIsError = remember(strategy.backendKey) { mutableStateOf(false) }
    val confirmReset = remember(strategy.backendKey) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(Color(0xFF11161B))
            .padding(horizontal = 9.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val isActive = strategy.active
        Text(
            if (isActive) "Status: ACTIVE" else "Status: INACTIVE / OFF",
            color = if (isActive) AstroColors.green else AstroColors.muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
        )

        // The placeholder appears only when all three groups are empty, so even a single read-only
        // field leads to the full layout with buttons.
        if (general.isEmpty() && sltp.isEmpty() && readonly.isEmpty()) {
            Text("Parameter belum tersedia", color = AstroColors.mutedDim, fontSize = 10.5.sp)
        } else {
            if (general.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                Text("GENERAL", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(5.dp))
                // chunked(2) puts two fields per row, so five fields give rows of 2, 2 and 1. Each
                // edit assigns a new map to form.value, and that assignment is what triggers
                // recomposition.
                general.chunked(2).forEach { pair ->
                    EditableParamRow(pair, form.value) { k, v -> form.value = form.value + (k to v) }
                }
            }

            if (sltp.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                Text("SL / TP", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(5.dp))
                sltp.chunked(2).forEach { pair ->
                    EditableParamRow(pair, form.value) { k, v -> form.value = form.value + (k to v) }
                }
            }

            if (readonly.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    "INDICATOR PARAMETERS (READ-ONLY)",
                    color = AstroColors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(5.dp))
                // Read-only rows get no change callback, so their values never enter the form map.
                readonly.chunked(2).forEach { pair ->
                    ReadonlyParamRow(pair)
                }
            }

            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Reset only raises the confirmation flag; the actual reset happens from the
                // dialog's confirm button.
                Box(
                    Modifier.weight(1f).height(37.dp).clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF24282E)).clickable(enabled = !busy.value) { confirmReset.value = true },
                    contentAlignment = Alignment.Center,
                ) { Text("Reset", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                Box(
                    Modifier.weight(1f).height(37.dp).clip(RoundedCornerShape(8.dp))
                        .background(Brush.horizontalGradient(listOf(Color(0xFFF7C64D), Color(0xFFF0B43A))))
                        .clickable(enabled = !busy.value) {
                            // The save receives the state holders themselves, not their values, so
                            // doSave can update busy and the status text.
                            doSave(strategy, scope, form, saveStatus, saveStatusIsError, busy, api)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label shows the saving text for as long as busy is true.
                    Text(if (busy.value) "Menyimpan..." else "Simpan", color = Color(0xFF1A1200), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }

            // The status line appears only while saveStatus is non-null, and it is coloured red or
            // green by saveStatusIsError.
            saveStatus.value?.let { status ->
                Spacer(Modifier.height(5.dp))
                Text(status, color = if (saveStatusIsError.value) AstroColors.red else AstroColors.green, fontSize = 11.sp)
            }
        }
    }

    // The dialog sits outside the card's column and shows while confirmReset is true. Dismissing
    // it or pressing Batal clears the flag, and confirming calls doReset, which also receives
    // confirmReset.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            confirmButton = { TextButton(onClick = { doReset(scope, confirmReset, busy, api, strategy, form, saveStatus, saveStatusIsError) }) { Text("Ya, reset") } },
            dismissButton = { TextButton(onClick = { confirmReset.value = false }) { Text("Batal") } },
            title = { Text("Reset parameter?") },
            text = { Text("Semua parameter ${strategy.name} kembali ke nilai default pabrik.", color = AstroColors.muted, fontSize = 11.5.sp) },
            containerColor = AstroColors.card,
        )
    }
}

/*
 * Renders one row of strategy parameters as editable fields, showing values from form and sending
 * each edit back through onChange as a key and a string; the row itself keeps no state.
 */
// Boolean defaults get an ON/OFF picker, every other parameter a text field.
@Composable
private fun EditableParamRow(
    pairs: List<Pair<String, String>>,
    form: Map<String, String>,
    onChange: (String, String) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each pair is a key and its default, and equal weights split the row width evenly.
        for ((k, defaultVal) in pairs) {
            // A key missing from form shows its default, so untouched parameters still display a
            // value.
            val v = form[k] ?: defaultVal
            // The control type follows the default, not the current text, so typing never swaps
            // the control.
            if (isBoolValue(defaultVal)) {
                // Any casing of true shows ON, and every other value, even a malformed one, shows
                // OFF.
                val isOn = v.equals("true", ignoreCase = true)
                // A selection is written back as the lowercase string true or false.
                LabeledPickerField(
                    label = k,
                    value = if (isOn) "ON" else "OFF",
                    options = listOf("ON", "OFF"),
                    onSelect = { onChange(k, if (it == "ON") "true" else "false") },
                    modifier = Modifier.weight(1f),
                )
            } else {
                LabeledValueField(
                    label = k,
                    value = v,
                    onValueChange = { onChange(k, it) },
                    modifier = Modifier.weight(1f),
                    labelSize = 12f,
                    fieldHeight = 30.dp,
                )
            }
        }
        // Keep a single field at half width.
        if (pairs.size == 1) Spacer(Modifier.weight(1f))
    }
}

/*
 * Lays out read-only label/value pairs side by side, each in an equal-width column with a small
 * dimmed label above a slightly larger value. Both texts stay on one line and end in an ellipsis
 * when they don't fit.
 */
/**
 * An empty list draws an empty row.
 */
@Composable
private fun ReadonlyParamRow(entries: List<Pair<String, String>>) {
    Row(
        modifier               = Modifier,
        horizontalArrangement  = Arrangement.spacedBy(8.dp),
        verticalAlignment      = Alignment.Top,
    ) {
        // List order sets the left-to-right column order.
        entries.forEach { (label, value) ->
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
        if (entries.size == 1) Spacer(Modifier.weight(1f))
    }
}

/*
 * Wraps Compose state reads and writes for a strategy editor and sends save and reset requests to
 * the backend. Both actions raise the shared busy flag, launch a coroutine on the given scope and
 * clear the flag in finally, whatever the outcome. They report results through the notice text and
 * its error flag, which setNotice always writes together. Save turns the form map into a typed
 * JSON patch, and reset replaces the form with the defaults the server returns.
 */
// State accessors for the strategy editor card, and the save and reset actions that
// send configuration to the backend.

private fun formValue(form: MutableState<Map<String, String>>) = form.value

private fun setForm(form: MutableState<Map<String, String>>, v: Map<String, String>) { form.value = v }

private fun busyValue(busy: MutableState<Boolean>) = busy.value

private fun setBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }

private fun noticeValue(notice: MutableState<String>) = notice.value

private fun setNoticeText(notice: MutableState<String>, v: String) { notice.value = v }

private fun noticeErrorValue(noticeError: MutableState<Boolean>) = noticeError.value

private fun setNoticeError(noticeError: MutableState<Boolean>, v: Boolean) { noticeError.value = v }

private fun confirmResetValue(confirmReset: MutableState<Boolean>) = confirmReset.value

private fun setConfirmReset(confirmReset: MutableState<Boolean>, v: Boolean) { confirmReset.value = v }

private fun setNotice(notice: MutableState<String?>, noticeError: MutableState<Boolean>, msg: String, error: Boolean) {
    notice.value = msg; noticeError.value = error
}

/**
 * Sends only form keys that also exist in strategy.config; any other key is skipped by the
 * continue below.
 */
private fun doSave(strategy: StrategyItem, scope: CoroutineScope, form: MutableState<Map<String, String>>, notice: MutableState<String?>, noticeError: MutableState<Boolean>, busy: MutableState<Boolean>, api: AstroApi) {
    val patch = JSONObject()
    for ((k, v) in form.value) {
        val orig = strategy.config.firstOrNull { it.first == k }?.second ?: continue
        // Each edited value is typed after the original config value: boolean, number or text.
        val typed: Any = when {
            isBoolValue(orig) -> v.equals("true", true)
            // A numeric original takes an Int when the input is a plain integer and a Double
            // otherwise: with original "1.5", input "3" gives 3 and "2.5" gives 2.5. Input "abc"
            // gives null, so the notice is set and the return exits doSave with nothing sent and
            // busy untouched.
            orig.toDoubleOrNull() != null -> (if (v.matches(Regex("-?\\d+"))) v.toIntOrNull() else v.toDoubleOrNull())
                ?: run { setNotice(notice, noticeError, "Nilai $k tidak valid.", true); return }
            else -> v
        }
        patch.put(k, typed)
    }
    // Reached when no form key matched the original config, so an empty patch is never posted.
    if (patch.length() == 0) { setNotice(notice, noticeError, "Tidak ada parameter yang bisa diubah.", true); return }
    // Busy is set before launch so it is already true when this function returns.
    busy.value = true
    scope.launch {
        try {
            val r = api.postJson("/api/strategies/config", JSONObject().put("name", strategy.backendKey).put("config", patch))
            // A null response or an ok field that is missing or false counts as failure.
            if (r != null && r.optBoolean("ok", false)) setNotice(notice, noticeError, "Parameter strategi tersimpan.", false)
            else setNotice(notice, noticeError, "Gagal menyimpan parameter.", true)
        } catch (_: Exception) {
            setNotice(notice, noticeError, "Gagal menyimpan parameter.", true)
        } finally { busy.value = false }
    }
}

private fun doReset(scope: CoroutineScope, confirmReset: MutableState<Boolean>, busy: MutableState<Boolean>, api: AstroApi, strategy: StrategyItem, form: MutableState<Map<String, String>>, notice: MutableState<String?>, noticeError: MutableState<Boolean>) {
    // The confirmation closes as soon as the reset starts, before the request finishes.
    confirmReset.value = false
    busy.value = true
    scope.launch {
        try {
            val r = api.postJson("/api/strategies/reset", JSONObject().put("name", strategy.backendKey))
            if (r != null && r.optBoolean("ok", false)) {
                val defaults = jsonToStringMap(r.optJSONObject("config"))
                // Only the first two groups are kept, so fields in the third group drop out of the
                // form entirely.
                val (g, s, _) = categorizeStrategyFields(defaults.toList(), inertKeysFor(strategy.backendKey))
                form.value = (g + s).toMap()
                setNotice(notice, noticeError, "Parameter sudah kembali ke setelan pabrik.", false)
            } else setNotice(notice, noticeError, "Gagal mereset parameter.", true)
        } catch (_: Exception) {
            setNotice(notice, noticeError, "Gagal mereset parameter.", true)
        } finally { busy.value = false }
    }
}
