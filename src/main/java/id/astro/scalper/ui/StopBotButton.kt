/*
 * Shows a red monospace "Stop" text button that clears confirmStop and then toggles the bot.
 */
package id.astro.scalper.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily

import id.astro.scalper.MainViewModel
import id.astro.scalper.ui.theme.AstroColors

@Composable
internal fun StopBotButton(vm: MainViewModel, confirmStop: MutableState<Boolean>) {
    // The click handler is keyed on vm only. TextButton gets the same lambda each recomposition
    // until vm changes.
    val onClick = remember(vm) {
        { confirmStop.value = false; vm.toggleBot() }
    }
    TextButton(onClick = onClick, content = { Text("Stop", color = AstroColors.Red, fontFamily = FontFamily.Monospace) })
}
