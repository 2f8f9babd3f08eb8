/*
 * Draws the backtest tab: a form card that edits a backtest configuration, and below it a result
 * card when a result exists. BacktestTab keeps its own editable copy of the incoming
 * BacktestConfig. Every picker and value field replaces that copy with a version that has one
 * field changed. The caller only sees the edits when Run is pressed, through onRun. The running,
 * result and error values come from the caller and are only displayed here. An effect keeps the
 * selected strategy valid whenever the strategy list or the config changes.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.BacktestConfig
import id.astro.scalper.data.BacktestResultUi
import id.astro.scalper.data.StrategyItem
import id.astro.scalper.data.currencySymbol
import id.astro.scalper.ui.components.AstroCard
import id.astro.scalper.ui.components.LabeledPickerField
import id.astro.scalper.ui.components.LabeledValueField
import id.astro.scalper.ui.components.Sparkline
import id.astro.scalper.ui.theme.AstroColors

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
                onValue = { form = form.copy(strategy = it) },
            )
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The only option is XAUUSD. Whatever symbol the incoming config held is still
                // shown as the current value until the user picks again.
                LabeledPickerField(
                    label = "Symbol",
                    value = form.symbol,
                    options = listOf("XAUUSD"),
                    onValue = { form = form.copy(symbol = it) },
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
                            onValue = { form = form.copy(leverage = it) },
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
                        onValue = { form = form.copy(model = it) },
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
                        fillColor = Color(0x333DDC97),
                    )
                }
            }
        }
    }
}
