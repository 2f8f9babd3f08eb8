/*
 * Holds the display strings for one agent card, including its verdict, status, live lines and
 * monitoring rows.
 */
package id.astro.scalper.data

/**
 * Every field has a default, so a card can be built with no arguments.
 */
data class AiAgentCard(
    val agent: String = "",
    val role: String = "",
    val verdict: String = "",
    val status: String = "netral",
    val activity: String = "",
    val liveLines: List<String> = emptyList(),
    val lastEvalAt: String = "",
    val monitorData: List<AgentDataRow> = emptyList(),    // monitoring data rows (label → value)
    val confidence: String = "",
    val verdictMark: String = "",
    val verdictMarkColor: String = ""   // color for verdict mark
)
