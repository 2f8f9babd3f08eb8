/*
 * Holds one price bar: its time and its open, high, low and close.
 */
package id.astro.scalper.data

data class Candle(val time: Long, val open: Double, val high: Double, val low: Double, val close: Double)
