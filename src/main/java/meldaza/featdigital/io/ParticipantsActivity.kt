/*
 * Activity whose whole UI is the ParticipantsScreen composable.
 */
package meldaza.featdigital.io

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat

class ParticipantsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same system bar setup as the menu activity: edge-to-edge, with a dark status bar style
        // using emerald_500, applied before the content is set.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(ContextCompat.getColor(this, R.color.emerald_500))
        )
        setContent { ParticipantsScreen() }
    }
}
