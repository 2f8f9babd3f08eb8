/*
 * Immutable evaluation snapshot: a headline summary, a summary list, audit counts and rows, and
 * rows grouped by hour, session and day.
 */
package id.astro.scalper.data

/**
 * Every field has a default, so EvaluationState() starts on the "today" period with empty lists.
 */
data class EvaluationState(
    val summary: EvalSummary = EvalSummary(),
    val summaries: List<EvalSummary> = emptyList(),
    val totalTs: Int = 0,
    val watching: Int = 0,
    val tpAfterClose: Int = 0,
    val slAfterClose: Int = 0,
    val tsRows: List<TsAuditRow> = emptyList(),
    val byHour: List<EvalGroupRow> = emptyList(),
    val bySession: List<EvalGroupRow> = emptyList(),
    val byDay: List<EvalGroupRow> = emptyList(),
    val period: String = "today",
    val periodLabel: String = "Hari Ini",
)
