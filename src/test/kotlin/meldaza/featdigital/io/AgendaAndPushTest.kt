/*
 * Robolectric tests for how the app moves contacts between pushed messages, the device contacts
 * provider and BackendStub. setUp installs the contacts provider, restarts BackendStub from a
 * clean state, creates the signed-in user plus three members and saves the user's token where the
 * app reads it, so every test starts from the same ids and an empty agenda. The push tests hand a
 * RemoteMessage to MeldaZaFirebaseMessagingService and poll until a notification is posted,
 * because the service works off the test thread. They then read the provider, BackendStub.acks and
 * the notification. The other tests cover the FCM token upload, the account picker in
 * ConfigActivity and a failed delete.
 */
package meldaza.featdigital.io

import android.Manifest
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.runBlocking
import meldaza.featdigital.io.controllers.ContactSyncTarget
import meldaza.featdigital.io.controllers.FcmImportContact
import meldaza.featdigital.io.controllers.MeldaZaFirebaseMessagingService
import meldaza.featdigital.io.controllers.saveImportedContactToAgenda
import meldaza.featdigital.io.stubs.BackendStub
import meldaza.featdigital.io.stubs.installContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Agenda contacts and push messages against the contacts provider and backend stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AgendaAndPushTest {
    /**
     * This rule launches no activity; the one test that needs a screen starts ConfigActivity
     * itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the first user's token from setUp, which is also what the app finds under
     * "token_user".
     */
    private lateinit var token: String

    @Before
    fun setUp() {
        // The provider has to be in place before any seed, push or screen reads or writes
        // contacts.
        installContactsProvider()
        BackendStub.start()
        // Reset comes after start so users, acks and stored FCM tokens from an earlier test are
        // gone and ids restart for this one.
        BackendStub.reset()
        token = BackendStub.createUser("Ana", "5511999990000")
        // The backend numbers users from 1 and acks only other members' ids: Bia 2, Caio 3, Duda 4.
        listOf("Bia", "Caio", "Duda").forEach { BackendStub.createUser(it, "55119${it.length}0000000") }
        // commit writes synchronously, so the token is in place before any code under test looks
        // it up.
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("token_user", token).commit()
    }

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    private fun grantContacts() = grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    private fun service() = Robolectric.setupService(MeldaZaFirebaseMessagingService::class.java)

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Polls every 20 ms for up to 10 seconds, about 500 checks, then asserts the condition once
     * more so a timeout fails the test instead of passing quietly.
     */
    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(check())
    }

    /**
     * Writes one contact straight into the agenda as if it had been imported as a member, with
     * number "5511900000" plus the id, so id 2 gives "55119000002"; runBlocking is needed because
     * the save is a suspend function.
     */
    private fun seed(id: Int, name: String) = runBlocking {
        saveImportedContactToAgenda(app, FcmImportContact(id, name, "5511900000$id", "member", "import"), null, ContactSyncTarget(null, null))
    }

    @Test
    fun pushImportsAndRemovesTaggedContactsAcksAndNotifies() {
        grantContacts()
        grant(Manifest.permission.POST_NOTIFICATIONS)
        // The target is stored as account type and account name joined by "|"; the group query and
        // the marked contacts below expect that account name.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("sync_target", "com.google|ana@gmail.com").commit()
        // Seeding id 2 first gives the "remove" entry in the payload a contact to delete.
        seed(2, "Bia")

        // Two import entries and one remove entry that carries only an id and an action, all in
        // the "contacts" data field.
        service().onMessageReceived(RemoteMessage(mapOf("contacts" to """[
            {"id": 3, "name": "Caio", "number": "5511977770000", "type": "owner"},
            {"id": 4, "name": "Duda", "number": "+5511966660000", "type": "premium"},
            {"id": 2, "action": "remove"}]""")))
        // The notification is the last visible step of handling, so waiting for it means the
        // writes and acks are done.
        waitUntil { notifications().isNotEmpty() }

        // Expected: a missing leading plus is added (5511977770000 becomes +5511977770000) and an
        // existing one is kept, type "owner" shows as "Dono" and "premium" as "Premium", the id
        // becomes a string, and removed id 2 is absent. rawContactId is copied from the result
        // because the provider assigns it.
        val marked = runBlocking { fetchMarkedContactsFromAgenda(app) }
        assertEquals(
            listOf(
                AgendaMarkedContact(marked[0].rawContactId, "Caio", "+5511977770000", "ana@gmail.com", "3", "Dono"),
                AgendaMarkedContact(marked[1].rawContactId, "Duda", "+5511966660000", "ana@gmail.com", "4", "Premium")
            ),
            marked
        )
        // moveToFirst followed by getLong fails the test if the app did not create the group under
        // the chosen account.
        val groupId = app.contentResolver.query(
            ContactsContract.Groups.CONTENT_URI, arrayOf(ContactsContract.Groups._ID),
            "title=? AND account_type=? AND account_name=?", arrayOf("MeldaZa • Contatos", "com.google", "ana@gmail.com"), null
        )!!.use { it.moveToFirst(); it.getLong(0) }
        // Walks the cursor to collect the raw contact id of every row that is a membership in that
        // group.
        val members = app.contentResolver.query(
            ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data.RAW_CONTACT_ID),
            "mimetype=? AND ${GroupMembership.GROUP_ROW_ID}=?", arrayOf(GroupMembership.CONTENT_ITEM_TYPE, groupId.toString()), null
        )!!.use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }
        // Same ids in the same order, so both imports joined the group and the seeded contact no
        // longer belongs to it.
        assertEquals(marked.map { it.rawContactId }, members)
        // Acks follow payload order, each id paired with the action that was applied.
        assertEquals(listOf(3 to "import", 4 to "import", 2 to "remove"), BackendStub.acks)

        // single() checks that the three entries produce one summary notification, not one per
        // contact.
        val notification = notifications().single()
        assertEquals("2 importado(s) e 1 removido(s) com sucesso.", shadowOf(notification).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // The payload sent as the notification body is not shown as the notification's text.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Notifications were cleared just above so single() sees only this message's one. Here the
        // data map is empty and the JSON travels in the notification body; id 2 was removed
        // earlier, so it counts as one new import.
        service().onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification(null, """[{"id": 2, "name": "Bia", "number": "5511988880000"}]""")))
        waitUntil { notifications().isNotEmpty() }
        assertEquals("1 contato(s) importado(s) com sucesso.", shadowOf(notifications().single()).contentText)
    }

    @Test
    fun pushWithoutContactsPermissionWritesNothingAndSendsNoAck() {
        // Only notifications are allowed; without contacts permission the service reports a
        // pending import and neither touches the provider nor acks.
        grant(Manifest.permission.POST_NOTIFICATIONS)
        service().onMessageReceived(RemoteMessage(mapOf("contacts" to """[{"id": 11, "name": "Caio", "number": "5511977770000"}]""")))
        waitUntil { notifications().isNotEmpty() }

        assertEquals("Importação pendente", shadowOf(notifications().single()).contentTitle)
        // Counts every raw contact row; setUp seeds none, so any row would have come from this
        // push.
        assertEquals(0, app.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)!!.use { it.count })
        assertTrue(BackendStub.acks.isEmpty())
    }

    @Test
    fun newFcmTokenIsPostedWithSavedUserToken() {
        // The new FCM token is expected under the token saved in setUp; the wait passes once
        // BackendStub has it stored for that user.
        service().onNewToken("fcm-novo-123")
        waitUntil { BackendStub.fcmTokens[token] == "fcm-novo-123" }
    }

    @Test
    fun configScreenListsAgendaAccountsAndSavesTheChosenOne() {
        grant(Manifest.permission.READ_CONTACTS)
        // Three raw contacts: two under named accounts and one with no account type or name.
        for ((type, name) in listOf("com.google" to "ana@gmail.com", "com.whatsapp" to "WhatsApp", null to null)) {
            app.contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.RawContacts.ACCOUNT_TYPE, type)
                put(ContactsContract.RawContacts.ACCOUNT_NAME, name)
            })
        }
        ActivityScenario.launch(ConfigActivity::class.java).use {
            // The loading text disappears once the options have been read from the provider.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Carregando opções...").fetchSemanticsNodes().isEmpty() }
            // After this click the second inserted account must be listed, and the first one can
            // be picked and saved.
            compose.onNodeWithText("Neste Dispositivo").performClick()
            compose.onNodeWithText("WhatsApp").assertExists()
            compose.onNodeWithText("ana@gmail.com").performClick()
            compose.onNodeWithText("Salvar").performClick()
        }
        val saved = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("sync_target", null)
        // The saved value joins the picked account's type and name with "|", the same form the
        // push test writes by hand.
        assertEquals("com.google|ana@gmail.com", saved)
    }

    @Test
    fun deleteSelectedContactWithUnknownIdShowsErrorToast() {
        grantContacts()
        val modal = mutableStateOf(true)
        val toast = mutableStateOf(ToastState())
        // rawContactId 999 was never inserted, so the delete fails: an error toast is set, the
        // modal stays open and no removal ack reaches BackendStub.
        val unknown = AgendaMarkedContact(999L, "Bia", "+551190000002", "Neste Dispositivo", "2", "Membro")

        runBlocking {
            // The StandardTestDispatcher is never advanced, so coroutines started in this scope do
            // not run, and the toast is read as the delete left it.
            deleteSelectedContact(app, token, mutableStateOf(unknown), mutableStateOf(false), mutableStateOf(emptyList()), modal, CoroutineScope(StandardTestDispatcher()), toast)
        }

        assertEquals(ToastState(true, "Não foi possível excluir o contato.", ToastType.ERROR), toast.value)
        assertEquals(true, modal.value)
        assertTrue(BackendStub.acks.isEmpty())
    }
}
