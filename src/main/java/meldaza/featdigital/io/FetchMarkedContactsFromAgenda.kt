/*
 * Finds the contacts this app wrote into the device address book using two provider queries. The
 * first query reads Data rows of four kinds and folds them into local maps keyed by raw contact
 * id: name, phone, import tag and company. The second query walks the raw contacts that are not
 * deleted and keeps those whose id carries either marker. It builds each entry from those maps, so
 * the first query must fill them before the second runs.
 */
package meldaza.featdigital.io

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The match must be exact, bullet and spaces included; an Organization row without this prefix is
 * not treated as a marker.
 */
private const val MELDAZA_COMPANY_PREFIX = "MeldaZa • "

/**
 * Lists the raw contacts that saveImportedContactToAgenda wrote: those carrying its Relation tag
 * (NAME = import id, LABEL = "ID") or its "MeldaZa • <tipo>" company. Without READ_CONTACTS, or on
 * any provider failure, the list is empty.
 */
suspend fun fetchMarkedContactsFromAgenda(context: Context): List<AgendaMarkedContact> = withContext(Dispatchers.IO) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
        return@withContext emptyList()
    }
    val resolver = context.contentResolver
    val names = mutableMapOf<Long, String>()
    val numbers = mutableMapOf<Long, String>()
    val importIds = mutableMapOf<Long, String>()
    val companies = mutableMapOf<Long, String>()

    try {
        // One pass over the four row kinds the app writes; the first row of each kind per raw
        // contact wins.
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.CommonDataKinds.Relation.LABEL
            ),
            "${ContactsContract.Data.MIMETYPE} IN (?,?,?,?)",
            arrayOf(
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
            ),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val rawId = cursor.getLong(0)
                // DATA1 holds the display name, the number, the relation name or the company,
                // depending on the row kind; a null value becomes an empty string.
                val value = cursor.getString(2).orEmpty()
                when (cursor.getString(1)) {
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> names.putIfAbsent(rawId, value)
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> numbers.putIfAbsent(rawId, value)
                    ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE ->
                        if (cursor.getString(3) == "ID") importIds.putIfAbsent(rawId, value)
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE ->
                        if (value.startsWith(MELDAZA_COMPANY_PREFIX)) companies.putIfAbsent(rawId, value)
                }
            }
        }

        // This is a set union, so a raw contact with both markers is listed once; one with only
        // the company marker gets a null importContactId.
        val markedIds = importIds.keys + companies.keys
        if (markedIds.isEmpty()) return@withContext emptyList()

        // The account of each raw contact is its origin; deleted raw contacts are left out.
        val contacts = mutableListOf<AgendaMarkedContact>()
        resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME),
            "${ContactsContract.RawContacts.DELETED}=?",
            arrayOf("0"),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val rawId = cursor.getLong(0)
                // Every non-deleted raw contact on the device is read here, and the ones without a
                // marker are skipped.
                if (rawId !in markedIds) continue
                contacts += AgendaMarkedContact(
                    rawContactId = rawId,
                    name = names[rawId].orEmpty(),
                    number = numbers[rawId].orEmpty(),
                    origin = cursor.getString(1)?.takeIf { it.isNotBlank() } ?: "Neste Dispositivo",
                    importContactId = importIds[rawId],
                    importContactType = companies[rawId]?.removePrefix(MELDAZA_COMPANY_PREFIX)
                )
            }
        }
        // The sort ignores case, and marked contacts that have no name row sort first because
        // their name is empty.
        contacts.sortedBy { it.name.lowercase() }
    } catch (_: Exception) {
        // A failure in either query discards everything collected so far, not just the failing
        // part.
        emptyList()
    }
}
