/*
 * Compose tests on IntroActivity, which the rule launches before each test. The intro buttons
 * start AuthActivity with the sign-up or sign-in URL, and AuthActivity hands that URL to a VIEW
 * intent and finishes. The other tests check the logo's width cap on a wide screen and swap in
 * MenuScreen to cover settings, account deletion without a session, and logout.
 */
package meldaza.featdigital.io

import android.content.Context
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreensTest {
    /**
     * Launches IntroActivity before each test, so rule.activity is always available.
     */
    @get:Rule val rule = createAndroidComposeRule<IntroActivity>()

    /**
     * Pops the next intent the activity started; with none it is null, and the callers' !! throws.
     */
    private fun nextStarted(): Intent = shadowOf(rule.activity).nextStartedActivity

    @Test
    fun introButtonsOpenTheAuthPagesInACustomTab() {
        rule.onNodeWithText("Conecte.\nSincronize. Cresça.").assertExists()
        rule.onNodeWithText("Crie uma conta gratuita").performClick()
        val signUp = nextStarted()
        assertEquals(AuthActivity::class.java.name, signUp.component!!.className)
        assertEquals("https://app.example/auth/signup", signUp.getStringExtra(AuthActivity.EXTRA_URL))
        rule.onNodeWithText("Já tem uma conta? Entrar").performClick()
        assertEquals("https://app.example/auth/signin", nextStarted().getStringExtra(AuthActivity.EXTRA_URL))

        // setup() takes AuthActivity, built with the sign-up intent, through creation and resume,
        // by which point it has opened the URL.
        val auth = Robolectric.buildActivity(AuthActivity::class.java, signUp).setup().get()
        val tab = shadowOf(auth).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://app.example/auth/signup", tab.dataString)
        assertTrue(auth.isFinishing)
    }

    @Test
    @Config(qualifiers = "w700dp-h1000dp-xhdpi")
    fun introIllustrationKeepsItsWidthCapOnAWideScreen() {
        // On a 700dp-wide screen the logo stays at 468dp instead of growing with the width.
        rule.onNodeWithContentDescription("MeldaZa Logo").assertWidthIsEqualTo(468.dp)
    }

    @Test
    fun menuOpensSettingsRefusesABlankSessionAndLogsOut() {
        val prefs = rule.activity.getSharedPreferences("auth", Context.MODE_PRIVATE)
        // Replaces the intro content with MenuScreen on the UI thread; the rule still tracks the
        // same activity.
        rule.runOnUiThread { rule.activity.setContent { MenuScreen() } }
        rule.onNodeWithText("Configurações").performClick()
        assertEquals(ConfigActivity::class.java.name, nextStarted().component!!.className)

        rule.onNodeWithText("Excluir Minha Conta").performClick()
        rule.onNodeWithText("Enviar solicitação").performClick()
        // No token has been saved at this point, so the deletion request is refused with the
        // session message.
        rule.onNodeWithText("Sessão inválida. Faça login novamente.").assertExists()
        rule.onNodeWithText("Cancelar").performClick()

        // A token is stored so logout has one to clear.
        prefs.edit().putString("token_user", "abc").commit()
        rule.onNodeWithText("Sair").performClick()
        // The second "Sair" node is the confirmation button; the first is the menu entry clicked
        // above.
        rule.onAllNodesWithText("Sair")[1].performClick()
        assertNull(prefs.getString("token_user", null))
        val restart = nextStarted()
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the restart replaces the whole
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }
}
