package id.astro.scalper.data

// One open position.
data class DirectPosition(
    val positionId: Long,
    val symbolId: Long,
    val volume: Long,
    val side: Int,
    val openPrice: Double,
    val stopLoss: Double,
    val takeProfit: Double
)
