/*
 * Holds one immutable snapshot of everything the app's screens show, from the selected tab through
 * chart, backtest, auth, direct-feed, broker and credential state. Since it is a data class, a
 * changed state can be made with copy(), and equals() compares every field.
 */
package id.astro.scalper.data

import org.json.JSONObject

/**
 * Every parameter has a default, so AppUiState() with no arguments gives a starting state: the
 * DASHBOARD tab, logged out, an empty session token and device id, and no backtest running.
 * Nullable fields such as backtestResult, authError and lastError use null for "none".
 * strategyDetail is an org.json JSONObject, which does not override equals, so two states holding
 * equal JSON in different objects compare unequal.
 */
data class AppUiState(
    val selectedTab: NavTab = NavTab.DASHBOARD,
    val dashboard: DashboardState = DashboardState(),
    val strategies: List<StrategyItem> = emptyList(),
    val journal: JournalState = JournalState(),
    val evaluation: EvaluationState = EvaluationState(),
    val risk: RiskConfig = RiskConfig(),
    val news: List<NewsItem> = emptyList(),
    val backtest: BacktestConfig = BacktestConfig(),
    val backtestRunning: Boolean = false,
    val backtestResult: BacktestResultUi? = null,
    val backtestError: String? = null,
    val strategyDetail: JSONObject? = null,
    val strategyDetailFor: String? = null,
    val chartVisible: Boolean = false,
    val chartLoading: Boolean = false,
    val candles: List<Candle> = emptyList(),
    val chartStrategy: String = "cheva_momentum_breakout",
    val chartIndicators: ChartIndicators = ChartIndicators(),
    val chartMarkers: List<ChartMarker> = emptyList(),
    val periodLoading: Boolean = false,
    val fontScale: Float = 1.0f,
    val loggedIn: Boolean = false,
    val authLoading: Boolean = false,
    val authError: String? = null,
    val sessionToken: String = "",
    val deviceId: String = "",
    val ctraderAuthUrl: String? = null,
    val directStatus: String = "idle",
    val directMessage: String = "",
    val directBid: Double = 0.0,
    val directAsk: Double = 0.0,
    val directLatencyMs: Long = 0L,
    val profile: ProfileState = ProfileState(),
    val serverUrl: String = "https://api.example",
    val usingSampleData: Boolean = false,
    val refreshing: Boolean = false,
    val liveConnected: Boolean = false,
    val lastError: String? = null,
    val message: String? = null,
    val lockscreenEnabled: Boolean = false,
    val hasPin: Boolean = false,
    val broker: BrokerState = BrokerState(),
    val credentials: CredentialsState = CredentialsState(),
    val credTab: String = "demo",
    val credEditing: Boolean = false,
)
