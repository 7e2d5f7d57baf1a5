/*
 * Sets up the intro activity by turning on edge-to-edge drawing with a light status bar, then
 * giving its whole content to the IntroScreen composable.
 */
package meldaza.featdigital.io

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat

class IntroActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both scrims are white, so the status bar keeps a white backing even in dark mode.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = ContextCompat.getColor(this, R.color.white),
                darkScrim = ContextCompat.getColor(this, R.color.white),
            )
        )

        setContent {
            IntroScreen()
        }
    }
}
