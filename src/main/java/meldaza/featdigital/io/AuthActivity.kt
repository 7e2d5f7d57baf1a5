/*
 * Opens a web page in a Custom Tab with an emerald toolbar and status bar, then closes itself
 * straight away. Callers pick the page by putting a URL under EXTRA_URL.
 */
package meldaza.featdigital.io

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

class AuthActivity : ComponentActivity() {
    companion object {
        const val EXTRA_URL = "extra_url"
        const val DEFAULT_SIGNIN_URL = "https://vendor.example/auth/signin"
        const val SIGNUP_URL = "https://vendor.example/auth/signup"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(
                ContextCompat.getColor(this, R.color.emerald_500)
            )
        )
        // A missing or null extra falls back to the sign-in page.
        val url = intent.getStringExtra(EXTRA_URL) ?: DEFAULT_SIGNIN_URL
        val toolbarColor = ContextCompat.getColor(this, R.color.emerald_500)
        val colorSchemeParams = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(toolbarColor)
            .build()

        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setDefaultColorSchemeParams(colorSchemeParams)
            .build()

        customTabsIntent.launchUrl(this, Uri.parse(url))
        // finish follows the launch directly, so leaving the tab does not return to this empty
        // activity.
        finish()
    }
}
