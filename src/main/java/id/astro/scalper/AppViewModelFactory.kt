/*
 * Builds the app's MainViewModel, wiring it to preferences and an API client that both draw on the
 * application context.
 */
package id.astro.scalper

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import id.astro.scalper.data.AppPrefs
import id.astro.scalper.data.AstroApi

class AppViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val appContext = context.applicationContext
        val prefs = AppPrefs(appContext)
        // Returns a MainViewModel whatever modelClass names; the cast to T is unchecked.
        return MainViewModel(
            prefs = prefs,
            api = AstroApi(AppPrefs(appContext))
        ) as T
    }
}
