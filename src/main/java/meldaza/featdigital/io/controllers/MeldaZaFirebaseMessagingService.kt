/*
 * Handles Firebase Cloud Messaging pushes by either applying a contact import/remove batch carried
 * as JSON or showing a plain local notification. onMessageReceived reads the "notify" flag, title
 * and body, then tries to parse contact entries from several data keys or the notification body.
 * If entries parse, each one is saved to or removed from the agenda, a successful change is passed
 * to sendImportAck when an auth token is stored, and a summary notification may follow. Otherwise
 * the body is shown on a high-importance channel created on first use. onNewToken forwards a
 * refreshed FCM token only when the "auth" preferences already hold a user token.
 */
package meldaza.featdigital.io.controllers

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Locale
import meldaza.featdigital.io.MainActivity
import meldaza.featdigital.io.R

class MeldaZaFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "MeldaZaFCM"
        private const val CHANNEL_ID = "meldaza_notifications"
        const val SETTINGS_PREFS_NAME = "app_settings"
        const val PREF_SYNC_TARGET = "sync_target"
        const val LOCAL_PHONE_ID = "phone_local"
        const val MELDAZA_CONTACTS_GROUP_TITLE = "MeldaZa • Contatos"
        const val SYNC_IMPORT_ACK_URL = "https://sync-service.example/api/sync/import-ack"
        /**
         * Action values used in parsed entries: parseContactsArray maps every action other than
         * "remove" to "import".
         */
        private const val CONTACT_ACTION_REMOVE = "remove"
        private const val CONTACT_ACTION_IMPORT = "import"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Computed before parsing so both the import path and the plain path honour it; a missing
        // or blank "notify" key means true.
        val notify = shouldNotifyClient(remoteMessage)
        // The notification title wins over the data "title"; both may be null, and the plain path
        // then falls back to "MeldaZa".
        val title = remoteMessage.notification?.title
            ?: remoteMessage.data["title"]

        val body = remoteMessage.notification?.body
            ?: remoteMessage.data["body"]

        // An empty list means either no contacts payload or a parse failure, so the message falls
        // through to the plain notification path.
        val importContacts = parseImportContactsPayload(remoteMessage)
        if (importContacts.isNotEmpty()) {
            // Contact writes and ACK requests run off the main thread, and the service waits for them
            // so the import is not cut short once this call returns; the early return keeps an
            // import payload from also being shown as a plain notification, since its body may be
            // the JSON itself.
            runBlocking(Dispatchers.IO) {
                processFcmImportContacts(importContacts, notify, title, body)
            }
            return
        }

        // Without a body nothing is shown, even when notify is true.
        if (body != null && notify) {
            showLocalNotification(title ?: "MeldaZa", body)
        }
    }

    private suspend fun processFcmImportContacts(
        contacts: List<FcmImportContact>,
        notify: Boolean,
        fallbackTitle: String?,
        fallbackBody: String?
    ) {
        // Checked before any write, so a missing permission leaves the agenda and every counter
        // untouched.
        if (!hasContactsPermissions(this)) {
            Log.w(TAG, "Payload de import recebido sem permissão de contatos.")
            if (notify) {
                showLocalNotification(
                    "Importação pendente",
                    "Permita contatos para importar os novos contatos recebidos."
                )
            }
            // Sem ACK: o processamento não foi concluído no dispositivo.
            return
        }

        // The sync target and group id are resolved once and reused for every entry in the batch.
        val contactSyncTarget = getSavedContactSyncTarget(this)
        val meldazaContactsGroupId = getOrCreateMeldaZaContactsGroupId(this, contactSyncTarget)
        // Empty when no user is logged in; then no acknowledgement is sent, persistedCount stays 0
        // and the summary notification is suppressed at the check below.
        val token = getSharedPreferences("auth", MODE_PRIVATE).getString("token_user", "").orEmpty()
        var importedCount = 0
        var removedCount = 0
        var errorCount = 0
        var persistedCount = 0

        // Entries are handled one by one in payload order, so a duplicate id is saved or removed
        // once per occurrence.
        contacts.forEach { contact ->
            if (contact.action == CONTACT_ACTION_REMOVE) {
                // A failed removal counts as an error and sends no acknowledgement.
                val removed = removeImportedContactFromAgendaByTagId(this, contact.id)
                if (removed) {
                    removedCount++
                    if (token.isNotBlank()) {
                        val ackSaved = sendImportAck(token, contactId = contact.id, action = CONTACT_ACTION_REMOVE)
                        if (ackSaved) {
                            persistedCount++
                        }
                    }
                } else {
                    errorCount++
                }
                // Skips the import branch so a remove entry is never also saved.
                return@forEach
            }

            val saved = saveImportedContactToAgenda(
                context = this,
                contact = contact,
                groupId = meldazaContactsGroupId,
                syncTarget = contactSyncTarget
            )
            // A failed acknowledgement is not counted as an error; it only leaves persistedCount
            // unchanged.
            if (saved) {
                importedCount++
                if (token.isNotBlank()) {
                    val ackSaved = sendImportAck(token, contactId = contact.id, action = CONTACT_ACTION_IMPORT)
                    if (ackSaved) {
                        persistedCount++
                    }
                }
            } else {
                errorCount++
            }
        }

        // The summary needs at least one acknowledgement that sendImportAck reported true; e.g.
        // three imports with no stored token end here silently.
        if (persistedCount <= 0) {
            Log.d(TAG, "Importação FCM concluída sem ACK confirmado; notificação final suprimida.")
            return
        }

        if (!notify) {
            Log.d(TAG, "Importação FCM concluída com ACK, mas notify=false; notificação final suprimida.")
            return
        }

        // With 2 imported, 1 removed and 0 errors this gives "2 importado(s) e 1 removido(s) com
        // sucesso."; with 2 imported and 1 error it gives "2 importado(s), 1 falha(s).".
        val importResultMessage = if (importedCount + removedCount > 0 && errorCount == 0) {
            when {
                importedCount > 0 && removedCount > 0 -> "$importedCount importado(s) e $removedCount removido(s) com sucesso."
                importedCount > 0 -> "$importedCount contato(s) importado(s) com sucesso."
                else -> "$removedCount contato(s) removido(s) com sucesso."
            }
        } else if (importedCount + removedCount > 0) {
            when {
                importedCount > 0 && removedCount > 0 -> "$importedCount importado(s), $removedCount removido(s), $errorCount falha(s)."
                importedCount > 0 -> "$importedCount importado(s), $errorCount falha(s)."
                else -> "$removedCount removido(s), $errorCount falha(s)."
            }
        } else {
            "Não foi possível importar os contatos recebidos."
        }

        // A title or body sent in the message wins over the computed result, except a body that is
        // the JSON payload itself; either may carry "{contacts}", which becomes the number of parsed
        // entries, e.g. "{contacts} novos" with three entries gives "3 novos".
        val messageBody = fallbackBody?.takeUnless { text ->
            runCatching { JSONTokener(text).nextValue() }.getOrNull().let { it is JSONArray || it is JSONObject }
        }
        showLocalNotification(
            title = applyContactsPlaceholder(
                fallbackTitle ?: "Importação de contatos",
                contacts.size
            ),
            body = applyContactsPlaceholder(messageBody ?: importResultMessage, contacts.size)
        )
    }

    /**
     * Trimmed and compared in lower case, so " TRUE " or "Sim" enable notifications, while any
     * other value such as "false", "0" or "no" disables them.
     */
    private fun shouldNotifyClient(remoteMessage: RemoteMessage): Boolean {
        val raw = remoteMessage.data["notify"]
            ?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        if (raw.isBlank()) return true
        return raw in setOf("1", "true", "yes", "y", "sim")
    }

    /**
     * Replaces every occurrence of the placeholder, not just the first.
     */
    private fun applyContactsPlaceholder(text: String, contactsCount: Int): String {
        return text.replace("{contacts}", contactsCount.toString())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Novo token FCM recebido.")
        val auth = getSharedPreferences("auth", MODE_PRIVATE)
        val authToken = auth.getString("token_user", "").orEmpty()
        if (authToken.isBlank()) {
            Log.w(TAG, "Sem token de autenticação salvo; envio do token FCM adiado.")
            return
        }

        // Runs in a fresh scope that is never stored, so onNewToken returns at once while the sync
        // continues on the IO dispatcher.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            syncFcmTokenToApi(this@MeldaZaFirebaseMessagingService, authToken, token)
        }
    }

    private fun showLocalNotification(title: String, body: String) {
        // From Android 13 posting needs the runtime notification permission; without it the
        // notification is dropped with only a log line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasPermission) {
                Log.w(TAG, "Permissão de notificação não concedida; notificação ignorada.")
                return
            }
        }

        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is ensured first.
        createNotificationChannelIfNeeded()

        // These flags bring an existing MainActivity to the front instead of stacking a new copy.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // With request code 0 and FLAG_UPDATE_CURRENT every notification shares one PendingIntent;
        // FLAG_IMMUTABLE is required from Android 12 onward.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Uses the app's own icon when the manifest declares one, otherwise the bundled drawable.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(
                applicationInfo.icon.takeIf { it != 0 } ?: R.drawable.ic_notifications
            )
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build()

        // The id comes from the current time truncated to Int, so successive notifications
        // normally stack; two posted in the same millisecond share an id and the later one
        // replaces the earlier.
        NotificationManagerCompat.from(this).notify(
            System.currentTimeMillis().toInt(),
            notification
        )
    }

    /**
     * An existing channel is left as is, so changing the name or importance here does not affect
     * devices where the channel already exists.
     */
    private fun createNotificationChannelIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val notificationManager = getSystemService(NotificationManager::class.java) ?: return
        val existing = notificationManager.getNotificationChannel(CHANNEL_ID)
        if (existing != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Notificações MeldaZa",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Canal para alertas e atualizações do MeldaZa"
        }

        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Candidates are tried in this order and the first that yields a non-empty list wins; an
     * exception from any candidate ends the whole parse with an empty list, so malformed JSON
     * under "contacts" keeps later keys from being tried.
     */
    private fun parseImportContactsPayload(remoteMessage: RemoteMessage): List<FcmImportContact> {
        return try {
            val candidates = listOf(
                remoteMessage.data["contacts"],
                remoteMessage.data["payload"],
                remoteMessage.data["data"],
                remoteMessage.data["json"],
                remoteMessage.notification?.body
            ).filter { !it.isNullOrBlank() }

            candidates.forEach { raw ->
                val clean = raw.orEmpty().trim()
                if (clean.isBlank()) return@forEach

                // A bare JSON array is read directly as the entry list.
                if (clean.startsWith("[")) {
                    val arr = JSONArray(clean)
                    val parsed = parseContactsArray(arr)
                    if (parsed.isNotEmpty()) return parsed
                }

                // A JSON object is used only through its "contacts" array; other object shapes are
                // skipped.
                if (clean.startsWith("{")) {
                    val obj = JSONObject(clean)
                    val arr = obj.optJSONArray("contacts")
                    if (arr != null) {
                        val parsed = parseContactsArray(arr)
                        if (parsed.isNotEmpty()) return parsed
                    }
                }
            }

            emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun parseContactsArray(array: JSONArray): List<FcmImportContact> {
        val result = mutableListOf<FcmImportContact>()
        for (i in 0 until array.length()) {
            // Array items that are not objects are skipped.
            val item = array.optJSONObject(i) ?: continue
            // A missing or non-numeric id becomes 0, which the check below drops.
            val id = item.optInt("id", 0)
            val name = item.optString("name").trim()
            val number = item.optString("number").trim()
            val type = item.optString("type").trim()
            // Matching is case-insensitive, so "Remove" becomes a remove entry, while an empty or
            // unknown action becomes an import.
            val action = item.optString("action").trim().lowercase(Locale.ROOT)
                .let { normalized ->
                    if (normalized == CONTACT_ACTION_REMOVE) CONTACT_ACTION_REMOVE else CONTACT_ACTION_IMPORT
                }
            if (id <= 0) continue
            // Import entries must carry a number, whereas remove entries need only an id; e.g.
            // {"id":5,"action":"remove"} is kept and {"id":6,"name":"x"} is dropped.
            if (action == CONTACT_ACTION_IMPORT && number.isBlank()) continue
            result.add(
                FcmImportContact(
                    id = id,
                    name = name,
                    number = number,
                    type = type,
                    action = action
                )
            )
        }
        return result
    }

}
