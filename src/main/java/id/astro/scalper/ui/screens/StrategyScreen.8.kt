/*
 * Renders an editable card for one strategy's configuration. The config is split by
 * categorizeStrategyFields into general, SL/TP and read-only groups. The first two groups seed a
 * mutable form map, which the editable rows update one key at a time, while read-only fields are
 * only displayed. Save and Reset hand the form, the busy flag, the status holders, the coroutine
 * scope and the API client to doSave and doReset. While busy is set, both buttons ignore clicks.
 */
package id.astro.scalper.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.scalper.data.AppPrefs
import id.astro.scalper.data.AstroApi
import id.astro.scalper.data.StrategyItem
import id.astro.scalper.ui.theme.AstroColors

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
