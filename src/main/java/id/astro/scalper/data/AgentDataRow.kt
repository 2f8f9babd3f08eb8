/*
 * Holds one label and value pair, both defaulting to empty strings.
 */
package id.astro.scalper.data

data class AgentDataRow(
    val label: String = "",
    val value: String = ""
)
