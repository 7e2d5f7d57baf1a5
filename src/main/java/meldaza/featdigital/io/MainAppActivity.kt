/*
 * Sets up this screen's edge-to-edge display with an emerald dark status bar, reads three intent
 * extras about a pending update and passes them to the Compose screen. In parallel it asks
 * Firebase Messaging for the device token without blocking. If that request succeeds and the
 * "auth" preferences hold a non-blank user token, it sends the token to the API in a coroutine.
 * The token callback and the UI setup are independent, so the callback usually finishes after
 * setContent.
 */
package meldaza.featdigital.io

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch
import meldaza.featdigital.io.controllers.syncFcmTokenToApi
import meldaza.featdigital.io.ui.theme.MeldaZaTheme

class MainAppActivity : ComponentActivity() {
    /**
     * Intent extra keys that callers set to make the update modal open at start.
     */
    companion object {
        const val EXTRA_SHOW_UPDATE_MODAL = "extra_show_update_modal"
        const val EXTRA_UPDATE_URL = "extra_update_url"
        const val EXTRA_LATEST_VERSION = "extra_latest_version"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(
                ContextCompat.getColor(this, R.color.emerald_500)
            )
        )
        // Missing extras fall back to false and empty strings, so the screen never gets null.
        val showUpdateModal = intent.getBooleanExtra(EXTRA_SHOW_UPDATE_MODAL, false)
        val updateUrl = intent.getStringExtra(EXTRA_UPDATE_URL).orEmpty()
        val latestVersion = intent.getStringExtra(EXTRA_LATEST_VERSION).orEmpty()
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("MeldaZaFCM", "Falha ao obter token FCM", task.exception)
                    // A failed fetch is only logged and is not retried here.
                    return@addOnCompleteListener
                }
                val currentToken = task.result.orEmpty()
                // Only the length is logged, not the token itself.
                Log.d("MeldaZaFCM", "Token FCM atual obtido (${currentToken.length} caracteres)")

                // Only sync the FCM token when a user is logged in
                val prefs = getSharedPreferences("auth", MODE_PRIVATE)
                val userToken = prefs.getString("token_user", "").orEmpty()
                if (userToken.isNotBlank() && currentToken.isNotBlank()) {
                    // The coroutine is tied to the activity lifecycle, so it is cancelled if the
                    // activity is destroyed.
                    lifecycleScope.launch {
                        syncFcmTokenToApi(
                            context = this@MainAppActivity,
                            authToken = userToken,
                            fcmToken = currentToken
                        )
                    }
                }
            }
        setContent {
            MeldaZaTheme {
                MainAppScreen(
                    openUpdateModalOnStart = showUpdateModal,
                    incomingUpdateUrl = updateUrl,
                    incomingLatestVersion = latestVersion
                )
            }
        }
    }
}
