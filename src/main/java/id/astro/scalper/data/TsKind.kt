/*
 * Enumerates the three kinds a TsAuditRow can carry; rows default to SL.
 */
package id.astro.scalper.data

enum class TsKind { TP, SL, WATCHING }
