package id.astro.scalper.data

/** A journal/evaluation period: value is sent as ?period=, label is shown. */
data class PeriodOption(val value: String, val label: String)
