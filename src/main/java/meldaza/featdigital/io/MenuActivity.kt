/*
 * Activity whose whole UI is the MenuScreen composable.
 */
package meldaza.featdigital.io

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat

class MenuActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing is enabled before setContent, with a dark status bar style built
        // from the emerald_500 colour resource.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(ContextCompat.getColor(this, R.color.emerald_500))
        )
        setContent { MenuScreen() }
    }
}
