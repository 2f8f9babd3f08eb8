/*
 * Refreshes only the data that the newly selected tab displays, with one branch for each tab and
 * no work for any other tab.
 */
package id.astro.scalper

import id.astro.scalper.data.NavTab

internal suspend fun MainViewModel.loadTabData(tab: NavTab, previousTab: NavTab?) {
    when (tab) {
        NavTab.DASHBOARD -> refreshStatusOnly()
        NavTab.JOURNAL, NavTab.EVALUATION -> {
            // Entering Evaluation from another tab resets the period to today. Staying on
            // Evaluation, or opening Journal, reloads the current period.
            if (tab == NavTab.EVALUATION && previousTab != NavTab.EVALUATION && state.journal.period != "today") {
                selectPeriod("today", "Hari Ini")
            } else {
                loadJournalAndEvaluation(state.journal.period, state.journal.periodLabel)
            }
        }
        NavTab.STRATEGY -> {
            loadStrategiesOnly()
            loadRiskOnly()
        }
        NavTab.SETTINGS -> {
            refreshCtraderStatus()
            fetchServerAvatar()
        }
        else -> Unit
    }
}
