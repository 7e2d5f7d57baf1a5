/*
 * Compose UI tests that start MainAppActivity through ActivityScenario and drive it the way a user
 * would, against BackendStub and the installed contacts provider. setUp creates one Premium user
 * capped at 2 contacts and saves the token, and launch waits until that user's name is shown, so
 * every test begins on a loaded dashboard. releasedListWith builds a list the user has joined with
 * other members and then releases it, and importedBia runs an import before the screen opens.
 * nextStarted and allowRequestedPermissions read or answer what the activity asked the system for.
 * Checks go through visible text, BackendStub records and started intents.
 */
package meldaza.featdigital.io

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import meldaza.featdigital.io.controllers.ApiConfig
import meldaza.featdigital.io.stubs.BackendStub
import meldaza.featdigital.io.stubs.installContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The dashboard opened through MainAppActivity against the backend and contacts stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainAppScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var token: String
    /**
     * Set by launch; nextStarted and allowRequestedPermissions read it, so they only work after
     * launch.
     */
    private lateinit var scenario: ActivityScenario<MainAppActivity>

    @Before
    fun setUp() {
        installContactsProvider()
        BackendStub.start()
        BackendStub.reset()
        // maxContacts = 2 is what makes the quota test stop after two of three members.
        token = BackendStub.createUser("Ana Souza", "5511999990000", planName = "Premium", planPrice = 19.9, maxContacts = 2)
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("token_user", token).commit()
    }

    private fun launch(intent: Intent = Intent(app, MainAppActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
        // The name comes from the backend profile, so once it appears the first load has finished.
        waitText("Ana Souza")
    }

    private fun waitText(text: String) = rule.waitUntil(10_000) {
        // substring = true lets a fragment match, such as the version sentence in the update
        // modal; the wait throws after 10 seconds if nothing matches.
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        // The wait accepts a substring, but onNodeWithText below needs the full text of exactly
        // one node, so callers pass complete labels.
        waitText(text)
        rule.onNodeWithText(text).performClick()
    }

    private fun nextStarted(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so each call returns the
        // next one; with none started it yields null and the !! below throws.
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    private fun grantContacts() = shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    /** Answers the last permission request as the system would after the user allows it. */
    private fun allowRequestedPermissions() = scenario.onActivity {
        val request = shadowOf(it).lastRequestedPermission
        // Grants first, so permission checks made while handling the result already see access;
        // every requested permission is reported as granted.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** Ana and the named members (ids 2, 3, ...) in one released list. */
    private fun releasedListWith(vararg names: String) {
        // The list must be open for joins and is released only after every member is in.
        BackendStub.openList()
        BackendStub.join(token)
        // Numbers follow the index: the first member gets 5511988880000 and the second
        // 5511988880100, which the report test relies on.
        names.forEachIndexed { i, name -> BackendStub.join(BackendStub.createUser(name, "5511988880${i}00")) }
        BackendStub.releaseList()
    }

    private fun importedBia() {
        releasedListWith("Bia")
        // Imports with a fresh status holder before any activity exists, so the agenda already
        // holds the member when the screen opens.
        runBlocking { runImportContacts(app, token, mutableStateOf(ImportRuntimeStatus())) }
    }

    @Test
    fun dashboardShowsUserPlanSyncStateAndFaqVideo() {
        BackendStub.openList()
        BackendStub.addFaq("Como funciona?", "Entre na lista e importe.", "https://video.example/v1")
        launch()
        waitText("Como funciona?")
        rule.onNodeWithText("+55 (11) 99999-0000").assertExists()
        rule.onNodeWithText("Entrar na lista").assertExists()
        // performScrollTo brings the button into view on the 640dp-high screen before the click.
        rule.onNodeWithText("▶ Assistir vídeo").performScrollTo().performClick()
        // The video link is opened as the data of a started intent.
        assertEquals("https://video.example/v1", nextStarted().dataString)
        click("Plano")
        waitText("Premium")
        // The plan price 19.9 is shown as R$ 19,90 and maxContacts 2 as "Até 2".
        rule.onNodeWithText("R$ 19,90").assertExists()
        rule.onNodeWithText("Até 2").assertExists()
        // MainAppActivity hands the device's current FCM token to the backend for this user.
        rule.waitUntil(5_000) { BackendStub.fcmTokens[token] != null }
    }

    @Test
    fun joiningShowsTheToastAndTheWaitingState() {
        BackendStub.openList()
        launch()
        click("Entrar na lista")
        // "#1" because this is the first list opened since the reset.
        waitText("Você entrou na lista #1!")
        waitText("Aguardando liberação...")
    }

    @Test
    fun releasedListAsksForContactsThenImportsWithAcks() {
        // The members get ids 2 and 3; contacts permission is not granted, so the import button
        // first raises the permission request answered below.
        releasedListWith("Bia", "Caio")
        launch()
        click("Importar contatos")
        allowRequestedPermissions()
        waitText("2 contatos importados com sucesso!")
        // One import ack per member, in order.
        assertEquals(listOf(2 to "import", 3 to "import"), BackendStub.acks)
        click("Contatos")
        waitText("Caio")
        rule.onNodeWithText("Bia").assertExists()
    }

    @Test
    fun quotaSmallerThanTheListStopsAtThePlanLimit() {
        // Permission is granted up front so the import starts without a request; three members
        // against a cap of 2 leave one out and send only two acks.
        grantContacts()
        releasedListWith("Bia", "Caio", "Duda")
        launch()
        click("Importar contatos")
        waitText("Limite do seu plano atingido: 2 contatos importados e 1 ficaram de fora.")
        assertEquals(2, BackendStub.acks.size)
    }

    @Test
    fun profileEditRefusesAShortNumberThenSaves() {
        launch()
        rule.onNodeWithContentDescription("Editar perfil").performClick()
        // The number field shows the saved number without the 55 prefix, formatted as (11)
        // 99999-0000.
        rule.onNodeWithText("(11) 99999-0000").assertExists()
        // The second node that accepts text input is the number field.
        val number = rule.onAllNodes(hasSetTextAction())[1]
        // Ten digits, one short of the 11 the form asks for.
        number.performTextReplacement("1191234567")
        click("Salvar Alterações")
        rule.onNodeWithText("Por favor, insira o número do seu WhatsApp (11 dígitos).").assertExists()
        number.performTextReplacement("11912345678")
        click("Salvar Alterações")
        waitText("Perfil atualizado com sucesso!")
        // The backend stores the 11 digits with 55 in front, and the dashboard then shows them as
        // +55 (11) 91234-5678.
        assertEquals("5511912345678", BackendStub.userNumber(token))
        waitText("+55 (11) 91234-5678")
    }

    @Test
    fun contactsPermissionButtonLoadsTheAgendaContacts() {
        importedBia()
        launch()
        click("Contatos")
        // Without contacts permission the tab offers a button that requests it; after the grant
        // the imported member is listed.
        click("Permitir acesso")
        allowRequestedPermissions()
        waitText("Bia")
    }

    @Test
    fun deletingAContactRemovesItAndAcksTheRemoval() {
        grantContacts()
        importedBia()
        launch()
        click("Contatos")
        waitText("Bia")
        // The icon is found by its content description, and the confirmation button is then found
        // by its text, so the two "Excluir" matches are different nodes.
        rule.onNodeWithContentDescription("Excluir").performClick()
        click("Excluir")
        waitText("Contato excluído com sucesso.")
        // The removal is acked with the member's id 2.
        assertEquals(2 to "remove", BackendStub.acks.last())
        rule.onNodeWithText("Nenhum contato importado ainda.").assertExists()
    }

    @Test
    fun reportRefusesAnEmptyDescriptionThenSends() {
        grantContacts()
        importedBia()
        launch()
        click("Contatos")
        waitText("Bia")
        rule.onNodeWithContentDescription("Denunciar").performClick()
        // Sending with an empty description shows the error and nothing reaches BackendStub.
        click("Enviar denúncia")
        rule.onNodeWithText("Descreva o motivo da denúncia.").assertExists()
        assertTrue(BackendStub.reports.isEmpty())
        // The second text field is the description.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Envia spam")
        click("Enviar denúncia")
        waitText("Denúncia enviada. Obrigado por avisar!")
        // The report records the user's token, the member's stored number, the reason "spam" and
        // the typed text; the test never picks a reason.
        assertEquals(listOf(token, "5511988880000", "spam", "Envia spam"), BackendStub.reports.single())
    }

    @Test
    fun returningFromThePlansPageRefreshes() {
        launch()
        click("Plano")
        click("Ver planos")
        val plans = nextStarted()
        assertEquals(AuthActivity::class.java.name, plans.component!!.className)
        // The plans page opens in AuthActivity with BASE_SITE_URL plus "plans".
        assertEquals(ApiConfig.BASE_SITE_URL + "plans", plans.getStringExtra(AuthActivity.EXTRA_URL))
        // Added after the dashboard loaded, so seeing it later shows a reload happened.
        BackendStub.addFaq("Novo plano", "Chegou o plano anual.")
        // Delivers RESULT_OK for the plans intent as if the page had been closed; the dashboard
        // should then reload from BackendStub.
        scenario.onActivity { shadowOf(it).receiveResult(plans, Activity.RESULT_OK, null) }
        click("Início")
        waitText("Novo plano")
    }

    @Test
    fun updateModalOpensTheStoreUrl() {
        // These three extras open the update modal with the version and the store link.
        launch(Intent(app, MainAppActivity::class.java)
            .putExtra(MainAppActivity.EXTRA_SHOW_UPDATE_MODAL, true)
            .putExtra(MainAppActivity.EXTRA_UPDATE_URL, "https://store.example/meldaza")
            .putExtra(MainAppActivity.EXTRA_LATEST_VERSION, "2.0"))
        waitText("A versão 2.0 do MeldaZa")
        click("Atualizar agora")
        val store = nextStarted()
        // The store link opens as an ACTION_VIEW intent with the URL as data.
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://store.example/meldaza", store.dataString)
        click("Agora não")
        // After "Agora não" the modal's title is gone.
        rule.onNodeWithText("Nova versão disponível").assertDoesNotExist()
    }
}
