/*
 * Renders one row of strategy parameters as editable fields, showing values from form and sending
 * each edit back through onChange as a key and a string; the row itself keeps no state.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.astro.scalper.ui.components.LabeledPickerField
import id.astro.scalper.ui.components.LabeledValueField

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
                    labelFontSize = 10f,
                    labelSp = 12f,
                    fieldHeight = 30.dp,
                )
            }
        }
        // Keep a single field at half width.
        if (pairs.size == 1) Spacer(Modifier.weight(1f))
    }
}
