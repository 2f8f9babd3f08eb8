/*
 * Holds one immutable snapshot of everything the trading dashboard shows: connection, clock,
 * account figures, live prices, the open trade, chart timing, readiness and log history. Every
 * field has a default, so a bare constructor gives a complete idle placeholder, and a changed
 * state is made as a new instance.
 */
package id.astro.scalper.data

/**
 * Being a data class, it gets a generated copy(), so callers change single fields without touching
 * the rest. The defaults agree with each other: noTrade is true while tradeSide reads "No Trade",
 * and candleRemainingSec 300 is the five minutes of an M5 candle, shown as candleCountdown
 * "05:00".
 */
data class DashboardState(
    // Connection & mode
    val serverOnline: Boolean = false,
    val connectionLabel: String = "Belum Terhubung",
    val accountMode: String = "Live",

    // Time
    val brokerTime: String = "04:52 UTC+2",
    val wibTime: String = "09:52 WIB",
    val activeDay: Int = 3,

    // Bot status
    val botStopped: Boolean = false,
    val marketClosed: Boolean = false,

    // Account
    val equity: Double = 0.0,
    val initialDeposit: Double = 0.0,
    val dailyBudget: Double = 50.0,
    val dailyProfit: Double = 0.0,
    val dailyProfitPct: Double = 0.0,
    val dailyLossLeft: Double = 0.0,
    val dailyLossLimit: Double = 0.0,
    val deposit: Double = 0.0,
    val withdraw: Double = 0.0,
    val net: Double = 0.0,
    val currency: String = "USD",

    // Switching
    val switchingAccount: Boolean = false,
    val switchingText: String = "",

    // Price
    val ask: Double = 3589.6,
    val bid: Double = 3589.37,

    // Trade
    val noTrade: Boolean = true,
    val tradeSide: String = "No Trade",  // "Buy" / "Sell" / "No Trade"
    val tradeSymbol: String = "XAUUSD",
    val entry: String = "--",
    val lot: String = "--",
    val sl: String = "--",
    val tp: String = "--",
    val entryPrice: Double = 0.0,
    val slPrice: Double = 0.0,
    val tpPrice: Double = 0.0,
    val tradeStrategy: String = "",
    val tradePnl: Double? = null,
    val beEnabled: Boolean = false,
    val trailingEnabled: Boolean = false,
    val trailingTriggered: Boolean = false,

    // Chart
    val chartMode: String = "M5",
    val candleCountdown: String = "05:00",
    val candleRemainingSec: Int = 300,
    val cooldownRemainingSec: Int = 0,

    // Last update
    val lastUpdate: String = "",

    // Readiness counts
    val readyCount: Int = 0,
    val totalCount: Int = 8,

    // Runtime
    val equityHistory: List<Float> = emptyList(),
    val logTime: String = "",
    val logText: String = "",
    val logEntries: List<LogEntry> = emptyList(),
    // Manual run/stop toggle
    val botRunning: Boolean = true
)
