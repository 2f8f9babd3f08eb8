/*
 * Holds private helpers for a strategy and backtest configuration screen. The form value is a
 * `BacktestConfig` held in a Compose `MutableState`, which two accessors read and replace. A small
 * composable shows one labelled backtest figure. Raw strategy config arrives as a `JSONObject`, is
 * flattened to string pairs, and is then sorted into general, SL/TP and read-only groups, with
 * per-strategy inert keys left out.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.BacktestConfig
import id.astro.scalper.ui.theme.AstroColors
import org.json.JSONObject

/**
 * Reading `.value` from a `MutableState` during composition subscribes the caller, so a later
 * `setFormValue` recomposes it.
 */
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
