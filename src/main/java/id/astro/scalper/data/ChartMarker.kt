/*
 * Data class pairing a time with a side string and an entry price.
 */
package id.astro.scalper.data

data class ChartMarker(
    val time: Long,
    val side: String,
    val entry: Double
)
