package id.astro.scalper.data

// ── Log entry ────────────────────────────────────────────────────────────────

data class LogEntry(
    val time: String,
    val text: String,
)
