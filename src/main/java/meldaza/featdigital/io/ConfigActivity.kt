/*
 * Shows the configuration screen under the same emerald dark status bar used by the sign-in
 * launcher.
 */
package meldaza.featdigital.io

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat

class ConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(
                ContextCompat.getColor(this, R.color.emerald_500)
            )
        )
        // All visible UI is the composable held in ConfigActivityComposables; this activity only
        // sets up the system bars.
        setContent(content = ConfigActivityComposables.themedConfigScreen)
    }

}
