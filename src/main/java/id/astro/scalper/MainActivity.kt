/*
 * Single Compose entry point: on creation the activity hands its whole content to AstroApp.
 */
package id.astro.scalper

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import id.astro.scalper.ui.AstroApp

/** The app's one activity: it shows [AstroApp]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every creation, including recreation after a configuration change.
        setContent { AstroApp() }
    }
}
