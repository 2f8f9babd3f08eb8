/*
 * Describes one journal transaction, keeping the amount as a number and the date and timestamp as
 * strings.
 */
package id.astro.scalper.data

data class JournalTransaction(
    val id: String,
    val type: String,
    val amount: Double,
    val currency: String,
    val date: String,
    val note: String,
    val timestamp: String,
)
