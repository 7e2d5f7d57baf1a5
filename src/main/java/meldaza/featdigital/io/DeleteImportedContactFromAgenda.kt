package meldaza.featdigital.io

import android.content.Context
import android.provider.ContactsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes one raw contact (and with it its data rows). True only when a row was deleted; a
 * missing id or a provider failure gives false.
 */
suspend fun deleteImportedContactFromAgenda(context: Context, rawContactId: Long): Boolean = withContext(Dispatchers.IO) {
    // The success test is a deleted count above zero. A SecurityException from a missing contacts
    // write grant is caught and returns false.
    try {
        context.contentResolver.delete(
            ContactsContract.RawContacts.CONTENT_URI,
            "${ContactsContract.RawContacts._ID}=?",
            arrayOf(rawContactId.toString())
        ) > 0
    } catch (_: Exception) {
        false
    }
}
