/*
 * Runs the app's suspend functions that call the backend directly, each under runBlocking, with
 * plain Compose state holders in place of a screen. The outcome of a call is read from the toast,
 * the busy and modal flags, and BackendStub's records. Join, profile save, dashboard refresh and
 * the plans launcher take the whole set of dashboard holders because a successful call reloads
 * profile, sync, FAQ, agenda and plan state into them. Whether name is still empty therefore shows
 * if that reload ran. Each test creates its users after setUp has started and reset BackendStub.
 */
package meldaza.featdigital.io

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import meldaza.featdigital.io.controllers.sendImportAck
import meldaza.featdigital.io.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's server-calling jobs, run against the backend replacement with tokens it issued. */
@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {
    private val context = RuntimeEnvironment.getApplication()
    // showToast's hide job is queued here and never run, so the toast stays as the job left it.
    private val scope = CoroutineScope(StandardTestDispatcher(TestCoroutineScheduler()))
    /**
     * Every holder starts at an empty default, so a test can tell which ones a call wrote.
     */
    private val toast = mutableStateOf(ToastState())
    private val busy = mutableStateOf(false)
    private val modal = mutableStateOf(true)
    private val faqsLoading = mutableStateOf(false)
    private val faqs = mutableStateOf(emptyList<AppFaqItem>())
    private val agendaLoading = mutableStateOf(false)
    private val agenda = mutableStateOf(emptyList<AgendaMarkedContact>())
    /**
     * Name and number are only filled by the reload after a successful call, so an empty name
     * means no reload ran.
     */
    private val name = mutableStateOf("")
    private val number = mutableStateOf("")
    private val sync = mutableStateOf(SyncStatus(false, false, ""))
    private val planId = mutableIntStateOf(0)
    private val plan = mutableStateOf("")
    private val price = mutableStateOf(0.0)
    private val maxContacts = mutableStateOf(0)
    private val expiration = mutableStateOf("")
    private val active = mutableStateOf(false)

    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
    }

    /**
     * Passes the full set of holders so the join can reload the dashboard into them.
     */
    private fun join(token: String) = runBlocking {
        runJoinList(token, busy, scope, toast, context, faqsLoading, faqs, agendaLoading, agenda, name, number, sync,
            planId, plan, price, maxContacts, expiration, active)
    }

    private fun saveProfile(token: String, newName: String, newNumber: String) = runBlocking {
        runSaveProfile(token, newName, newNumber, busy, modal, scope, toast, context, faqsLoading, faqs, agendaLoading,
            agenda, name, number, sync, planId, plan, price, maxContacts, expiration, active)
    }

    private fun report(token: String, reported: String) = runBlocking {
        submitContactReport(token, reported, "spam", "Manda propaganda todo dia", busy, modal, scope, toast)
    }

    @Test
    fun joinPutsTheUserInTheOpenListAndRefreshes() {
        val token = BackendStub.createUser("Ana Souza", "5511988887777")
        val list = BackendStub.openList()
        join(token)
        // The toast carries the list number that openList returned.
        assertEquals(ToastState(true, "Você entrou na lista #$list! Aguarde a liberação para importar. 🚀", ToastType.SUCCESS), toast.value)
        // After joining, the list is open, the user is in it, and the user waits for release.
        assertEquals(SyncStatus(isBatchOpen = true, isInList = true, userBatchStatus = "waiting"), sync.value)
        assertEquals("Ana Souza", name.value)
        assertFalse(busy.value)
        // A second join by the same user is answered with an info toast, not an error.
        join(token)
        assertEquals(ToastState(true, "Você já está na lista.", ToastType.INFO), toast.value)
    }

    @Test
    fun joinWithNoOpenListIsRefused() {
        val token = BackendStub.createUser("Ana Souza", "5511988887777")
        join(token)
        // With no open list the call fails before any reload, so name stays empty and busy is
        // cleared.
        assertEquals(ToastState(true, "Não há lista aberta no momento.", ToastType.ERROR), toast.value)
        assertEquals("", name.value)
        assertFalse(busy.value)
    }

    @Test
    fun saveProfileStoresTheNewNameAndNumber() {
        val token = BackendStub.createUser("Ana Souza", "5511988887777")
        saveProfile(token, "Ana Lima", "5521977776666")
        assertEquals(ToastState(true, "Perfil atualizado com sucesso!", ToastType.SUCCESS), toast.value)
        // Success closes the modal, and the new name and number reach both the holders and
        // BackendStub.
        assertFalse(modal.value)
        assertEquals("Ana Lima" to "5521977776666", name.value to number.value)
        assertEquals("5521977776666", BackendStub.userNumber(token))
    }

    @Test
    fun saveProfileWithANumberInUseKeepsTheModalOpen() {
        BackendStub.createUser("Bia Costa", "5521977776666")
        val token = BackendStub.createUser("Ana Souza", "5511988887777")
        // The number already belongs to another user, so the save is refused, the modal stays open
        // and the stored number is unchanged.
        saveProfile(token, "Ana Souza", "5521977776666")
        assertEquals(ToastState(true, "Número já está em uso.", ToastType.ERROR), toast.value)
        assertTrue(modal.value)
        assertEquals("5511988887777", BackendStub.userNumber(token))
        assertFalse(busy.value)
    }

    @Test
    fun reportIsStoredOnceAndARepeatIsRefused() {
        BackendStub.createUser("Bia Costa", "5521977776666")
        val token = BackendStub.createUser("Ana Souza", "5511988887777")
        // The reported number is recorded exactly as passed, with its leading plus.
        report(token, "+5521977776666")
        assertEquals(ToastState(true, "Denúncia enviada. Obrigado por avisar!", ToastType.SUCCESS), toast.value)
        assertFalse(modal.value)
        assertEquals(listOf(listOf(token, "+5521977776666", "spam", "Manda propaganda todo dia")), BackendStub.reports)
        // Reopened by hand to show that a refused report leaves the modal open.
        modal.value = true
        report(token, "+5521977776666")
        assertEquals(ToastState(true, "Você já denunciou este contato.", ToastType.ERROR), toast.value)
        assertTrue(modal.value)
        assertEquals(1, BackendStub.reports.size)
    }

    @Test
    fun refreshDashboardLoadsSyncStatusAndFaqs() {
        val ana = BackendStub.createUser("Ana Souza", "5511988887777")
        BackendStub.openList()
        BackendStub.join(ana)
        BackendStub.join(BackendStub.createUser("Bia Costa", "5521977776666"))
        BackendStub.releaseList()
        BackendStub.addFaq("Como funciona?", "Entre na lista e importe os contatos.", "https://youtu.be/abc")
        val refreshing = mutableStateOf(false)
        runBlocking {
            refreshDashboard(ana, context, refreshing, busy, faqsLoading, faqs, agendaLoading, agenda, name, number,
                sync, planId, plan, price, maxContacts, expiration, active)
        }
        // After release the first user's batch is no longer open, the user is in it with status
        // "released", and 1 contact, the other member, is available to import.
        assertEquals(SyncStatus(false, true, "released", availableContactsToImport = 1), sync.value)
        assertEquals(listOf("Como funciona?" to "https://youtu.be/abc"), faqs.value.map { it.title to it.youtubeUrl })
        // Every loading flag passed in is cleared once the refresh ends.
        assertEquals(listOf(false, false, false, false), listOf(refreshing, busy, faqsLoading, agendaLoading).map { it.value })
    }

    @Test
    fun plansLauncherRefreshesThePlan() {
        // Plan "Premium" at 19.9 with a limit of 300 contacts and an expiration date.
        val token = BackendStub.createUser("Ana Souza", "5511988887777", "Premium", 19.9, 300, "01/02/2027")
        // Set beforehand so the test shows that the launcher clears it.
        busy.value = true
        runBlocking {
            runPlansLauncher(busy, token, context, faqsLoading, faqs, agendaLoading, agenda, name, number, sync,
                planId, plan, price, maxContacts, expiration, active)
        }
        // Every plan field comes from BackendStub, and active is true for this plan.
        assertEquals(listOf("Premium", 19.9, 300, "01/02/2027", true), listOf(plan.value, price.value, maxContacts.value, expiration.value, active.value))
        assertEquals(1, planId.intValue)
        assertFalse(busy.value)
    }

    @Test
    fun unknownTokenIsRefused() = runBlocking {
        // A token BackendStub never issued is invalid; one it has just created is valid.
        assertEquals(TokenValidationResult(isValid = false), validateUserToken("token-desconhecido"))
        assertEquals(TokenValidationResult(isValid = true), validateUserToken(BackendStub.createUser("Ana Souza", "5511988887777")))
    }

    @Test
    fun pullPagesTheReleasedContactsWithinThePlanQuota() = runBlocking {
        // The user may import at most 3 contacts; the other four members get ids 2 to 5.
        val ana = BackendStub.createUser("Ana Souza", "5511900000001", maxContacts = 3)
        val others = (2..5).map { BackendStub.createUser("Membro $it", "551190000000$it") }
        BackendStub.openList()
        (listOf(ana) + others).forEach(BackendStub::join)
        BackendStub.releaseList()
        val first = pullImportContacts(ana, null)!!
        // The first page holds two contacts although the quota allows three, so hasMore is true;
        // quotaRemaining and quotaPullLimit are both 3, and all 4 contacts are available.
        assertEquals(listOf(2, 3), first.contacts.map { it.id })
        assertEquals(listOf(true, 3, 3, 4, 4), listOf(first.hasMore, first.quotaRemaining, first.quotaPullLimit, first.availableContacts, first.totalContacts))
        // Each import ack is accepted and counts against the quota.
        first.contacts.forEach { assertTrue(sendImportAck(ana, it.id, "import")) }
        // nextCursor continues after the first page.
        val second = pullImportContacts(ana, first.nextCursor)!!
        // The second page holds only id 4. The quota left is 3 − 2 = 1, while 4 − 2 = 2 contacts
        // stay available, and hasMore is false.
        assertEquals(listOf(ImportPullContact(4, "5511900000004", "Membro 4", "member")), second.contacts)
        assertEquals(listOf(false, 1, 2), listOf(second.hasMore, second.quotaRemaining, second.availableContacts))
        // Only the two acks sent above are recorded; pulling alone does not ack.
        assertEquals(listOf(2 to "import", 3 to "import"), BackendStub.acks)
    }
}
