/*
 * Builds the app's whole top-level screen from the state held by MainViewModel and routes user
 * actions back to its methods. Lifecycle events and an auto-lock routine set a local locked flag,
 * and the login and lock screens are checked in that order before the main content. The main
 * content is either the candle chart overlay or the screen for the selected tab, with the bottom
 * navigation, a tappable message banner, a news watcher and a stop-bot confirmation dialog around
 * it. The local flags for locking and stop confirmation live only in this composable.
 */
package id.astro.scalper.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import id.astro.scalper.MainViewModel
import id.astro.scalper.data.NavTab
import id.astro.scalper.ui.components.BottomNav
import id.astro.scalper.ui.components.CandleChartOverlay
import id.astro.scalper.ui.components.NewsAlertWatcher
import id.astro.scalper.ui.screens.DashboardScreen
import id.astro.scalper.ui.screens.EvaluationScreen
import id.astro.scalper.ui.screens.JournalScreen
import id.astro.scalper.ui.screens.LockScreen
import id.astro.scalper.ui.screens.LoginScreen
import id.astro.scalper.ui.screens.SettingsScreen
import id.astro.scalper.ui.screens.StrategyScreen
import id.astro.scalper.ui.theme.AstroColors

@Composable
internal fun AstroAppContent() {
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the same
    // MainViewModel is reused across recompositions; the factory is only needed to build it the
    // first time.
    val vm: MainViewModel = viewModel(factory = MainViewModel.factory(context))
    val state = vm.state
    // The MutableState object is kept next to the delegated var because StopBotButton is given the
    // object itself and so works on the same flag that the dialog's dismiss actions clear.
    val confirmStopState = remember { mutableStateOf(false) }
    var confirmStop by confirmStopState
    var locked by remember { mutableStateOf(false) }

    // Refresh cTrader saat app kembali ke foreground (ON_RESUME); saat app ke background
    // (ON_STOP) app dikunci bila login, lockscreen aktif dan PIN terdaftar.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on the three flags throws away the observer and registers a new one whenever they
    // change, so the lambda always checks the current login, lockscreen and PIN values rather than
    // the ones captured earlier.
    DisposableEffect(lifecycleOwner, state.loggedIn, state.lockscreenEnabled, state.hasPin) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refreshCtraderNow()
            if (event == Lifecycle.Event.ON_STOP &&
                state.loggedIn && state.lockscreenEnabled && state.hasPin) {
                // Only sets the flag; the lock screen appears on the next composition, and only if
                // the same three conditions still hold there.
                locked = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removing the observer on dispose keeps a re-keyed effect from leaving an older observer
        // behind, which would otherwise fire a second refresh on each resume.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // The Unit key starts autoLock once for as long as this composable stays in the composition;
    // it can only set the lock through the callback it is given.
    LaunchedEffect(Unit) { autoLock(state) { locked = it } }

    // A new auth URL cancels the running openCtraderAuthUrl call and starts it again with the new value.
    LaunchedEffect(state.ctraderAuthUrl) { openCtraderAuthUrl(state, vm, context) }

    // The effects above are declared before this early return, so they stay active while the login
    // screen is shown; nothing below, including the news watcher and the stop dialog, is composed
    // until login succeeds.
    if (!state.loggedIn) {
        LoginScreen(state.deviceId, state.authLoading, state.authError, vm::login)
        return
    }

    // All three conditions are needed, so if the lockscreen is turned off or the PIN is gone, the
    // main UI shows even though locked is still true.
    if (locked && state.lockscreenEnabled && state.hasPin) {
        LockScreen(
            name = state.profile.name,
            onUnlock = { pin -> val ok = vm.verifyPin(pin); if (ok) locked = false; ok }
        )
        return
    }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(AstroColors.Bg, Color(0xFF05070D), AstroColors.Bg)))) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // weight(1f) gives this area all the height left after BottomNav, which keeps the
            // navigation bar at the bottom.
            Box(modifier = Modifier.weight(1f)) {
                // The chart replaces the tab content while visible, but selectedTab is untouched,
                // so closing the chart returns to the same tab.
                if (state.chartVisible) {
                    CandleChartOverlay(
                        state = state.dashboard,
                        candles = state.candles,
                        indicators = state.chartIndicators,
                        markers = state.chartMarkers,
                        strategies = state.strategies,
                        selectedStrategy = state.chartStrategy,
                        loading = state.chartLoading,
                        onSelectStrategy = vm::selectChartStrategy,
                        onClose = vm::closeChart,
                        onClosePosition = { vm.tradeAction("/api/trade/close", "Order ditutup dari chart") },
                    )
                } else {
                    // Each tab gets only the slice of state and the view-model callbacks it needs.
                    when (state.selectedTab) {
                        // onPower asks for confirmation only when stopping: a running bot sets
                        // confirmStop and opens the dialog below, a stopped bot is toggled at
                        // once. In onTradeAction, an action string other than the three listed
                        // does nothing.
                        NavTab.DASHBOARD -> DashboardScreen(
                            state = state.dashboard,
                            strategies = state.strategies,
                            onPower = { if (state.dashboard.botRunning) confirmStop = true else vm.toggleBot() },
                            onTradeAction = { action, success ->
                                when (action) {
                                    "close" -> vm.tradeAction("/api/trade/close", success)
                                    "sl-be" -> vm.tradeAction("/api/trade/be_toggle", success)
                                    "trailing" -> vm.tradeAction("/api/trade/trailing", success)
                                }
                            },
                            onOpenChart = { vm.openChart() },
                            strategyDetail = state.strategyDetail,
                            onStrategyDetail = { vm.openStrategyDetail(it) },
                            onCloseStrategyDetail = { vm.closeStrategyDetail() },
                        )
                        // Journal and Evaluation both use selectPeriod and periodLoading, so a
                        // period picked on one tab drives the shared period state.
                        NavTab.JOURNAL -> JournalScreen(
                            state = state.journal,
                            onPeriodSelected = { vm.selectPeriod(it.value, it.label) },
                            loading = state.periodLoading,
                        )
                        // Evaluation also gets the journal's trade list as well as its own state.
                        NavTab.EVALUATION -> EvaluationScreen(
                            state = state.evaluation,
                            onPeriodSelected = { vm.selectPeriod(it.value, it.label) },
                            journalTrades = state.journal.trades,
                            loading = state.periodLoading,
                        )
                        NavTab.STRATEGY -> StrategyScreen(
                            strategies = state.strategies,
                            risk = state.risk,
                            currency = state.dashboard.currency,
                            news = state.news,
                            backtest = state.backtest,
                            backtestRunning = state.backtestRunning,
                            backtestResult = state.backtestResult,
                            backtestError = state.backtestError,
                            onRunBacktest = vm::runBacktest,
                            onSaveRisk = vm::saveRisk,
                            onToggleNews = vm::toggleNewsFilter,
                            onToggleStrategy = vm::toggleStrategy,
                        )
                        // lockscreenEnabled and hasPin passed here are the same flags that gate
                        // the lifecycle lock and the lock screen above.
                        NavTab.SETTINGS -> SettingsScreen(
                            profile = state.profile,
                            onLogout = vm::logout,
                            brokerState = state.broker,
                            onBrokerConnect = vm::startBrokerOAuth,
                            onBrokerDisconnect = vm::disconnectBroker,
                            onBrokerRefresh = vm::loadBroker,
                            onSelectBrokerAccount = vm::selectBrokerAccount,
                            onCancelBrokerSwitch = vm::cancelBrokerSwitch,
                            credTab = state.credTab,
                            onSetCredTab = vm::setCredTab,
                            credentials = state.credentials,
                            editing = state.credEditing,
                            onEdit = vm::setCredEditing,
                            onLoadCredentials = vm::loadCredentials,
                            onSaveCredential = vm::saveCredentials,
                            onDetectAccount = vm::detectBrokerAccount,
                            onClearCredentials = vm::resetCredentials,
                            onLockscreenToggle = vm::setLockscreenEnabled,
                            onChangePassword = vm::changePassword,
                            onUploadAvatar = vm::uploadAvatar,
                            onMessage = vm::showMessage,
                            lockscreenEnabled = state.lockscreenEnabled,
                            hasPin = state.hasPin,
                        )
                    }
                }
            }
            // BottomNav is outside the weighted box, so it stays visible while the chart overlay
            // is open.
            BottomNav(state.selectedTab, vm::selectTab)
        }
        // Back closes the chart only while it is visible; when disabled, back falls through to the
        // default handling.
        BackHandler(enabled = state.chartVisible) { vm.closeChart() }
        // The banner is drawn over the content and stays until message becomes null; tapping it
        // calls clearMessage.
        state.message?.let { message ->
            Box(Modifier.align(Alignment.BottomCenter).padding(start = 18.dp, end = 18.dp, bottom = 66.dp)) {
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(Color(0xFF171C23)).border(1.dp, Color(0xFF39424D), RoundedCornerShape(9.dp)).clickable { vm.clearMessage() }.padding(horizontal = 13.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(message, color = AstroColors.text, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }

    // The watcher is composed on every pass that reaches the main content, independent of the
    // chart and the selected tab.
    NewsAlertWatcher(state.news, onRefreshNews = vm::refreshNewsOnly)

    // Dismissing by tapping outside or by Batal only clears confirmStop; stopping the bot is left
    // to StopBotButton.
    if (confirmStop) {
        AlertDialog(onDismissRequest = { confirmStop = false }, confirmButton = { StopBotButton(vm, confirmStopState) }, dismissButton = { TextButton(onClick = { confirmStop = false }) { Text("Batal", color = AstroColors.text) } }, title = { Text("Stop Bot?", color = AstroColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold) }, text = { Text("Bot akan berhenti mengambil signal baru. Open trades dan pending orders tetap berjalan.", color = AstroColors.text) }, containerColor = AstroColors.card)
    }
}
