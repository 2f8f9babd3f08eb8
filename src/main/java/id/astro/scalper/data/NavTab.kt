package id.astro.scalper.data

/** Bottom navigation tabs; AppUiState.selectedTab holds the one shown. */
enum class NavTab { DASHBOARD, JOURNAL, EVALUATION, STRATEGY, SETTINGS }
