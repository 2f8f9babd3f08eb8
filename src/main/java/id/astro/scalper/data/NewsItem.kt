package id.astro.scalper.data

/** One economic calendar event; impact is "High", "Medium" or "Low". */
data class NewsItem(val title: String, val time: String, val impact: String)
