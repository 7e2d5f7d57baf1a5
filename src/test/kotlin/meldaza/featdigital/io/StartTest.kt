/*
 * Robolectric tests of where MainActivity sends the user at start, of the participants screen and
 * of the account-deletion email, all run against BackendStub's local HTTP server. setUp starts
 * that server, clears its state and seeds one user. Each test then either delivers that user's
 * token as a return link or writes it into the "auth" preferences. route builds MainActivity,
 * pumps the main looper until it hands off to another activity, and returns that intent so its
 * target and extras can be checked. The Compose tests instead replace the rule activity's content
 * and poll the semantics tree, because the stub's answers arrive from another thread.
 */
package meldaza.featdigital.io

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import meldaza.featdigital.io.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<IntroActivity>()
    /**
     * A getter rather than a stored value, because the rule's activity exists only once the rule
     * has launched it; the tests read and write the same "auth" file in which the app keeps
     * token_user.
     */
    private val prefs get() = rule.activity.getSharedPreferences("auth", Context.MODE_PRIVATE)
    private lateinit var token: String

    @Before fun setUp() {
        // start reuses a server that is already running. reset then empties users, lists and FAQs
        // and puts appVersion back to "1.0", so every test begins with exactly one seeded user.
        BackendStub.start()
        BackendStub.reset()
        token = BackendStub.createUser("Maria Silva", "5511912345678")
    }

    /**
     * Builds and sets up MainActivity, then tries up to 500 rounds of idling the main looper and
     * sleeping 10 ms, about 5 s in all. It returns the first activity MainActivity starts and
     * asserts that MainActivity finished itself when handing off; if nothing is started in that
     * time, the test fails.
     */
    private fun route(intent: Intent = Intent(rule.activity, MainActivity::class.java)): Intent {
        val main: Activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(main).nextStartedActivity?.let { assertTrue(main.isFinishing); return it }
            // The sleep lets the backend call, answered on the stub server's thread, finish before
            // the looper is idled again.
            Thread.sleep(10)
        }
        error("MainActivity started nothing")
    }

    @Test
    fun returnLinkStoresTheTokenAndOpensTheDashboard() {
        // Plays the sign-in page's return: the link carries a token the stub issued. The token
        // must be stored, and the dashboard must open without the update flag, since reset left
        // the stub's version at "1.0".
        val next = route(Intent(Intent.ACTION_VIEW, Uri.parse("meldaza://auth?token=$token")))
        assertEquals(token, prefs.getString("token_user", null))
        assertEquals(MainAppActivity::class.java.name, next.component!!.className)
        assertFalse(next.hasExtra(MainAppActivity.EXTRA_SHOW_UPDATE_MODAL))
    }

    @Test
    fun noTokenOrARefusedOneOpensIntro() {
        // With no stored token the intro opens. The stub answers the unknown token "expired" with
        // 401 INVALID_TOKEN, after which the app must both route to the intro and remove the token
        // from prefs.
        assertEquals(IntroActivity::class.java.name, route().component!!.className)
        prefs.edit().putString("token_user", "expired").commit()
        assertEquals(IntroActivity::class.java.name, route().component!!.className)
        assertNull(prefs.getString("token_user", null))
    }

    @Test
    fun otherServerVersionAsksForTheUpdateAndAnUnreachableServerKeepsTheSession() {
        prefs.edit().putString("token_user", token).commit()
        // Because the server now reports "2.0", the handoff intent must carry the update flag,
        // that version and the stub's download URL.
        BackendStub.appVersion = "2.0"
        val next = route()
        assertEquals(MainAppActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(MainAppActivity.EXTRA_SHOW_UPDATE_MODAL, false))
        assertEquals("2.0", next.getStringExtra(MainAppActivity.EXTRA_LATEST_VERSION))
        assertEquals(BackendStub.appDownloadUrl, next.getStringExtra(MainAppActivity.EXTRA_UPDATE_URL))

        // The stub's URL handler reads this property on every connection, so changing it redirects
        // the app's calls without restarting the server; the finally restores it for the tests
        // that follow.
        val port = System.getProperty("meldaza.backend.port")
        System.setProperty("meldaza.backend.port", "1") // nothing listens there
        try {
            // A failed connection must not end the session: the dashboard still opens, without the
            // update flag, and the token stays stored.
            val offline = route()
            assertEquals(MainAppActivity::class.java.name, offline.component!!.className)
            assertFalse(offline.hasExtra(MainAppActivity.EXTRA_SHOW_UPDATE_MODAL))
            assertEquals(token, prefs.getString("token_user", null))
        } finally {
            System.setProperty("meldaza.backend.port", port)
        }
    }

    @Test
    fun participantsListsTheMembersOfTheCurrentList() {
        prefs.edit().putString("token_user", token).commit()
        // A new open list with no members, so the screen's empty-list text has to appear first.
        BackendStub.openList()
        rule.runOnUiThread { rule.activity.setContent { ParticipantsScreen() } }
        rule.waitUntil(5000) { rule.onAllNodesWithText("Nenhum participante na lista atual.").fetchSemanticsNodes().isNotEmpty() }

        // Maria joins before João, and the screen numbers names in the stub's member order, giving
        // "1. Maria Silva" and "2. João Souza".
        BackendStub.join(token)
        BackendStub.join(BackendStub.createUser("João Souza", "5521987654321"))
        // Setting the content again composes a fresh screen, which loads the participants anew.
        rule.runOnUiThread { rule.activity.setContent { ParticipantsScreen() } }
        rule.waitUntil(5000) { rule.onAllNodesWithText("2. João Souza").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("1. Maria Silva").assertExists()
    }

    @Test
    fun deleteRequestBuildsTheSupportEmailFromTheUserInfo() {
        prefs.edit().putString("token_user", token).commit()
        rule.runOnUiThread { rule.activity.setContent { MenuScreen() } }
        rule.onNodeWithText("Excluir Minha Conta").performClick()
        rule.onNodeWithText("Enviar solicitação").performClick()
        rule.waitUntil(5000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val started = shadowOf(rule.activity).nextStartedActivity
        // The app's email may arrive wrapped in a chooser, so the inner intent is unwrapped and
        // both forms are checked the same way.
        val email = if (started.action == Intent.ACTION_CHOOSER) started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else started
        val body = email.getStringExtra(Intent.EXTRA_TEXT)!!
        // "Básico" is createUser's default plan name, so the body must be built from the user info
        // the server returned.
        assertTrue(body, body.contains("Solicito a exclusão da minha conta.") && body.contains("- Plano: Básico"))
        assertEquals(listOf("support@app.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        // With a mail app installed the mailto link itself carries the address.
        val mailApp = ComponentName("mail.example", "mail.example.Compose")
        // Robolectric's package manager knows no mail app until one is registered: an activity
        // with an ACTION_SENDTO filter for the default category and the mailto scheme.
        shadowOf(rule.activity.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(rule.activity.packageManager).addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        rule.onNodeWithText("Excluir Minha Conta").performClick()
        rule.onNodeWithText("Enviar solicitação").performClick()
        rule.waitUntil(5000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        // The first request's intent was already consumed by nextStartedActivity above, so this
        // one is the second request's.
        val link = shadowOf(rule.activity).nextStartedActivity.dataString!!
        assertTrue(link, link.startsWith("mailto:support@app.example?subject="))
    }
}
