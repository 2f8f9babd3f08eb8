package id.astro.scalper.data

/**
 * One strategy from /api/strategies: met of total indicator checks pass; config holds the
 * strategy's current settings as key/value text.
 */
data class StrategyItem(
    val name: String = "",
    val description: String = "",
    val active: Boolean = true,
    val backendKey: String = "",
    val met: Int = 0,
    val total: Int = 0,
    val hasSignal: Boolean = false,
    val inPosition: Boolean = false,
    val signalSide: String = "",
    val stage: String = "",
    val indicators: List<StrategyIndicator> = emptyList(),
    val allowedSides: List<String> = emptyList(),
    val buyTrigger: Double? = null,
    val sellTrigger: Double? = null,
    val ema: Double? = null,
    val config: List<Pair<String, String>> = emptyList(),
)
