package id.astro.scalper.data

/**
 * Limits are held as entered text, not numbers, so every reader must parse them and accept a
 * decimal comma like "0,01".
 */
data class RiskConfig(
    val riskPerTrade: String = "10",
    val dailyLoss: String = "50",
    val dailyTarget: String = "200",
    val maxTrades: String = "50",
    val cooldownClose: String = "120",
    val guardReentry: String = "3",
    val lotSize: String = "0,01",         // decimal comma, as typed by the user
    val maxSpread: String = "1",
    val guardBreak: String = "0,4",       // decimal comma, as typed by the user
    val newsFilter: Boolean = false,
    val newsFilterEnabled: Boolean = false,
    val fxRate: Double = 1.0,
    val limitsInAcctCurrency: Boolean = false,
)
