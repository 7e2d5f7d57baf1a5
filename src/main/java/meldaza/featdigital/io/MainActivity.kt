/*
 * Shows the logo while it decides which screen opens first. onCreate stores any token carried by
 * the launching link in the "auth" preferences, then reads back whatever token is stored. A
 * coroutine on lifecycleScope runs nextScreen, which may make two server calls in order: token
 * validation, then app info. It then starts the chosen activity and finishes this one.
 */
package meldaza.featdigital.io

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Launcher: stores the token that the sign-in page's return link carries (meldaza://auth?token=...),
 * then routes to IntroActivity (no or invalid token) or MainAppActivity (with the update extras when
 * the server's version differs from the installed one).
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
                Image(painterResource(R.drawable.logo_feat), contentDescription = "MeldaZa", modifier = Modifier.size(96.dp))
            }
        }
        val prefs = getSharedPreferences("auth", MODE_PRIVATE)
        // A token in the link replaces any stored one; when the parameter is missing or blank, the
        // stored token is kept.
        intent?.data?.getQueryParameter("token")?.takeIf { it.isNotBlank() }?.let {
            prefs.edit().putString("token_user", it).apply()
        }
        val token = prefs.getString("token_user", "").orEmpty()
        lifecycleScope.launch {
            startActivity(nextScreen(token))
            // Finishing after the start removes this splash from the back stack, so back from the
            // next screen does not return here.
            finish()
        }
    }

    private suspend fun nextScreen(token: String): Intent {
        if (token.isBlank()) return Intent(this, IntroActivity::class.java)
        // A communication error keeps the session: only a token the server refuses is dropped.
        val validation = validateUserToken(token)
        if (!validation.isValid && !validation.communicationError) {
            getSharedPreferences("auth", MODE_PRIVATE).edit().remove("token_user").apply()
            return Intent(this, IntroActivity::class.java)
        }
        val intent = Intent(this, MainAppActivity::class.java)
        val appInfo = fetchAppInfo().appInfo
        // If the installed version cannot be read it becomes an empty string, so any non-blank
        // server version then counts as different.
        val installed = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull().orEmpty()
        // This is plain inequality, not an ordering: server "1.2" against installed "1.3" still
        // opens the update modal.
        if (appInfo != null && appInfo.version.isNotBlank() && appInfo.version != installed) {
            intent.putExtra(MainAppActivity.EXTRA_SHOW_UPDATE_MODAL, true)
            intent.putExtra(MainAppActivity.EXTRA_UPDATE_URL, appInfo.downloadUrl)
            intent.putExtra(MainAppActivity.EXTRA_LATEST_VERSION, appInfo.version)
        }
        return intent
    }
}
