/*
 * Plain time and value pair, the element type of every indicator series.
 */
package id.astro.scalper.data

data class ChartPoint(
    val time: Long,
    val value: Double
)
