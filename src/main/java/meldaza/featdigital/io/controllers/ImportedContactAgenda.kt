/*
 * Copies imported contact records into the device address book and reports the outcome to a remote
 * service. A stored sync target string is parsed into an account type and name. That target
 * decides which contacts group is found or created and which account the new raw contact is
 * written under. Saving sends one batch of inserts that all attach to a single raw contact,
 * including a relation row that carries the imported id. Removal later searches for that same
 * relation row to find the raw contacts to delete. Every suspend function runs on the IO
 * dispatcher and returns false or null instead of throwing.
 */
package meldaza.featdigital.io.controllers

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Saving inserts rows while removal queries and deletes them, so both permissions are required and
 * either one missing gives false.
 */
internal fun hasContactsPermissions(context: Context): Boolean {
    val readGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    val writeGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
    return readGranted && writeGranted
}

internal fun getSavedContactSyncTarget(context: Context): ContactSyncTarget {
    val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    // A missing key and a stored blank value both fall back to the local marker, so the parser
    // always receives a non-blank string.
    val raw = prefs.getString("sync_target", "phone_local").orEmpty().ifBlank { "phone_local" }
    return parseContactSyncTarget(raw)
}

/**
 * Expects "type|name"; the local marker, or any string without a separator, yields a target with
 * both fields null, meaning no account.
 */
internal fun parseContactSyncTarget(rawTarget: String): ContactSyncTarget {
    if (rawTarget == "phone_local") {
        return ContactSyncTarget(accountType = null, accountName = null)
    }

    // Splits at the first separator only, so "typeA|name|x" gives type "typeA" and name "name|x".
    val sep = rawTarget.indexOf('|')
    if (sep < 0) {
        return ContactSyncTarget(accountType = null, accountName = null)
    }

    // A blank half becomes null: "|nameB" gives a null type and the name "nameB".
    val accountType = rawTarget.substring(0, sep).takeIf { it.isNotBlank() }
    val accountName = rawTarget.substring(sep + 1).takeIf { it.isNotBlank() }
    return ContactSyncTarget(accountType = accountType, accountName = accountName)
}

internal suspend fun getOrCreateMeldaZaContactsGroupId(
    context: Context,
    syncTarget: ContactSyncTarget,
): Long? = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val groupTitle = "MeldaZa • Contatos"
    // A target counts as an account when either part is set; with neither set, the group is looked
    // up and created without account columns.
    val hasTargetAccount = !syncTarget.accountType.isNullOrBlank() || !syncTarget.accountName.isNullOrBlank()

    try {
        val selectionBuilder = StringBuilder("title=? AND deleted=0")
        val selectionArgs = buildList {
            add(groupTitle)
            if (hasTargetAccount) {
                // A missing half is bound as an empty string, so a target with only a name
                // requires account_type to equal "".
                selectionBuilder.append(" AND account_type=? AND account_name=?")
                add(syncTarget.accountType.orEmpty())
                add(syncTarget.accountName.orEmpty())
            }
        }.toTypedArray()

        resolver.query(
            ContactsContract.Groups.CONTENT_URI,
            arrayOf(ContactsContract.Groups._ID),
            selectionBuilder.toString(),
            selectionArgs,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val existingGroupId = cursor.getLong(0)
                // Only the first matching row is read; a non-positive id falls through to creating
                // a new group.
                if (existingGroupId > 0) {
                    return@withContext existingGroupId
                }
            }
        }
    } catch (_: Exception) {
        // A failed lookup returns null without trying an insert, and the caller then saves
        // contacts with no group membership.
        return@withContext null
    }

    // Reached when no usable group was found; the id is parsed from the returned row URI, and a
    // missing URI or non-positive id gives null.
    return@withContext try {
        val values = ContentValues().apply {
            put(ContactsContract.Groups.TITLE, groupTitle)
            put(ContactsContract.Groups.GROUP_VISIBLE, 1)
            if (hasTargetAccount) {
                put(ContactsContract.Groups.ACCOUNT_TYPE, syncTarget.accountType)
                put(ContactsContract.Groups.ACCOUNT_NAME, syncTarget.accountName)
            }
        }
        resolver.insert(ContactsContract.Groups.CONTENT_URI, values)?.let { uri ->
            ContentUris.parseId(uri).takeIf { it > 0L }
        }
    } catch (_: Exception) {
        null
    }
}

internal suspend fun saveImportedContactToAgenda(
    context: Context,
    contact: FcmImportContact,
    groupId: Long?,
    syncTarget: ContactSyncTarget,
): Boolean = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val portugueseType = toPortugueseContactType(contact.type)
    // The number is normalised before the batch is built, so "5511999" is stored as "+5511999".
    val phone = ensurePhoneHasPlusPrefix(contact.number)

    try {
        val operations = arrayListOf<ContentProviderOperation>()

        // This insert must stay first, because every later insert takes its raw contact id through
        // a back reference to result index 0. Null account fields place the contact in the local
        // store with no account.
        operations += ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, syncTarget.accountType)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, syncTarget.accountName)
            .build()

        // A blank imported name is replaced by a fixed display label.
        operations += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            )
            .withValue(
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                contact.name.ifBlank { "Contato MeldaZa" }
            )
            .build()

        operations += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            )
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
            .build()

        // The membership row is added only for a positive group id, so a null from the group
        // lookup just leaves the contact ungrouped.
        if (groupId != null && groupId > 0L) {
            operations += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                )
                .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                .build()
        }

        // For example, type "owner" gives the company label "MeldaZa • Dono".
        val organizationLabel = "MeldaZa • $portugueseType"
        operations += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
            )
            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organizationLabel)
            .withValue(
                ContactsContract.CommonDataKinds.Organization.TYPE,
                ContactsContract.CommonDataKinds.Organization.TYPE_WORK
            )
            .build()

        operations += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
            )
            .withValue(ContactsContract.CommonDataKinds.Website.URL, "https://contacts-platform.example")
            .withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
            .build()

        operations += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
            )
            .withValue(
                ContactsContract.CommonDataKinds.Note.NOTE,
                "Esse usuario esta na plataforma de contatos e site https://contacts-platform.example"
            )
            .build()

        // Tags the raw contact with the imported id so it can be found again on removal
        operations += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE
            )
            .withValue(ContactsContract.CommonDataKinds.Relation.NAME, contact.id.toString())
            .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, 0)
            .withValue(ContactsContract.CommonDataKinds.Relation.LABEL, "ID")
            .build()

        // All rows go to the provider in one applyBatch call; true means it returned without
        // throwing, and any exception gives false.
        resolver.applyBatch(ContactsContract.AUTHORITY, operations)
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * Finds raw contacts through the relation row written during save, matching its mimetype, the id
 * as text and the "ID" label.
 */
internal suspend fun removeImportedContactFromAgendaByTagId(
    context: Context,
    contactId: Int,
): Boolean = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    // The linked set keeps query order and drops a raw contact reported by more than one matching
    // row.
    val rawContactIds = linkedSetOf<Long>()

    try {
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.RAW_CONTACT_ID),
            "${ContactsContract.Data.MIMETYPE}=? AND ${ContactsContract.CommonDataKinds.Relation.NAME}=? AND ${ContactsContract.CommonDataKinds.Relation.LABEL}=?",
            arrayOf(
                ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                contactId.toString(),
                "ID",
            ),
            null,
        )?.use { cursor ->
            val rawCol = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)
            while (cursor.moveToNext()) {
                // If the column is absent, every row yields 0 and is skipped, which ends in a
                // false result.
                val rawId = if (rawCol >= 0) cursor.getLong(rawCol) else 0L
                if (rawId > 0) rawContactIds.add(rawId)
            }
        }
    } catch (_: Exception) {
        // A failed query returns false before any delete is tried.
        return@withContext false
    }

    return@withContext try {
        // When no tagged contact is found, there is nothing to remove, and the result is false.
        if (rawContactIds.isEmpty()) {
            return@withContext false
        }

        var deletedAny = false
        // Each raw contact is deleted by its own call. The result is true if any delete removed a
        // row, so two ids where one was already gone still give true.
        rawContactIds.forEach { rawId ->
            val deletedRows = resolver.delete(
                ContactsContract.RawContacts.CONTENT_URI,
                "${ContactsContract.RawContacts._ID}=?",
                arrayOf(rawId.toString()),
            )
            if (deletedRows > 0) deletedAny = true
        }
        deletedAny
    } catch (_: Exception) {
        // An exception part way through returns false, even if earlier raw contacts were already
        // deleted.
        false
    }
}

internal suspend fun sendImportAck(
    token: String,
    contactId: Int,
    action: String,
): Boolean = withContext(Dispatchers.IO) {
    var connection: HttpURLConnection? = null
    return@withContext try {
        // Connecting and reading each time out after 15000 ms.
        connection = (URL("https://contacts-platform.example/api/sync/import-ack").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            doOutput = true
        }

        val body = JSONObject().apply {
            put("id", contactId)
            put("type", action)
            // For contactId 7 and action "remove", the body is {"id":7,"type":"remove"}; any other
            // action also gets "status":"success".
            if (action != "remove") {
                put("status", "success")
            }
        }.toString()

        connection.outputStream.use { output ->
            output.write(body.toByteArray(Charsets.UTF_8))
        }

        // The status code only picks which stream to read. The result comes from the JSON body, so
        // a non-2xx reply with a matching body still gives true.
        val success = connection.responseCode in 200..299
        val responseBody = when {
            success -> connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            else -> connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }

        // A missing or empty body gives false; returning inside the try still runs the finally
        // block that disconnects.
        if (responseBody.isBlank()) return@withContext false
        val json = JSONObject(responseBody)
        val code = json.optString("code")
        // Removal expects IMPORT_REMOVED and other actions expect IMPORT_ACKNOWLEDGED, while "ok":
        // true accepts either. A body that is not a JSON object throws and becomes false.
        if (action == "remove") {
            code == "IMPORT_REMOVED" || json.optBoolean("ok", false)
        } else {
            code == "IMPORT_ACKNOWLEDGED" || json.optBoolean("ok", false)
        }
    } catch (_: Exception) {
        false
    } finally {
        connection?.disconnect()
    }
}

internal fun ensurePhoneHasPlusPrefix(rawNumber: String): String {
    val trimmed = rawNumber.trim()
    // A blank input is returned as given, untrimmed; otherwise surrounding whitespace is removed
    // before the plus check, so " 44 " becomes "+44".
    if (trimmed.isBlank()) return rawNumber
    return if (trimmed.startsWith("+")) trimmed else "+$trimmed"
}

internal fun toPortugueseContactType(type: String): String {
    // Input is trimmed and lowercased first, so " Admin " maps the same as "admin", and any
    // unrecognised type gets the fallback label.
    return when (type.trim().lowercase()) {
        "support" -> "Suporte"
        "member" -> "Membro"
        "premium" -> "Premium"
        "admin" -> "Administrador"
        "owner" -> "Dono"
        else -> "Outro"
    }
}
