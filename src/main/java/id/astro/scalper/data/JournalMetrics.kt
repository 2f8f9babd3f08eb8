/*
 * Six journal statistics held as preformatted strings, each defaulting to a zero or dash
 * placeholder.
 */
package id.astro.scalper.data

data class JournalMetrics(
    val profitFactor: String = "-",
    val winRate: String = "0%",
    val avgRr: String = "0.00R",
    val expectancy: String = "+$0.00",
    val maxDrawdown: String = "0%",
    val recoveryFactor: String = "0",
)
