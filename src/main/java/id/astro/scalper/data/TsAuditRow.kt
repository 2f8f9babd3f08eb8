/*
 * Holds one audit row as preformatted strings; the four trailing text fields default to "-" and
 * kind defaults to SL.
 */
package id.astro.scalper.data

data class TsAuditRow(
    val close: String,
    val strategy: String,
    val side: String,
    val entry: String,
    val exit: String,
    val finalStatus: String,
    val tp: String,
    val sl: String,
    val pnlTs: String = "-",
    val estFull: String = "-",
    val diff: String = "-",
    val note: String = "-",
    val kind: TsKind = TsKind.SL,
)
