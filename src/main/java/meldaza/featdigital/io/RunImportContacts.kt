package meldaza.featdigital.io

import android.content.Context

import androidx.compose.runtime.MutableState

import meldaza.featdigital.io.controllers.FcmImportContact
import meldaza.featdigital.io.controllers.getOrCreateMeldaZaContactsGroupId
import meldaza.featdigital.io.controllers.getSavedContactSyncTarget
import meldaza.featdigital.io.controllers.saveImportedContactToAgenda
import meldaza.featdigital.io.controllers.sendImportAck

/**
 * Pulls the released contacts page by page, saves each one into the agenda and acknowledges it,
 * keeping importStatus current for the progress modal. Setting importStatus.cancelled stops the
 * run before the next contact.
 */
internal suspend fun runImportContacts(
    context: Context,
    token: String,
    importStatus: MutableState<ImportRuntimeStatus>
): ImportExecutionResult {
    // The target and group are resolved once, so every contact in this run lands in the same
    // group.
    val syncTarget = getSavedContactSyncTarget(context)
    val groupId = getOrCreateMeldaZaContactsGroupId(context, syncTarget)
    // Replaces the whole previous status, so counts from an earlier run don't carry over.
    importStatus.value = ImportRuntimeStatus(startedAt = System.currentTimeMillis(), running = true, message = "Buscando contatos...")

    var cursor: String? = null
    var total = 0
    var imported = 0
    var failed = 0
    var errorMessage: String? = null
    var planLimitRemaining = 0
    while (true) {
        val page = pullImportContacts(token, cursor)
        // A failed page ends the run but keeps the counts from earlier pages.
        if (page == null) {
            errorMessage = "Não foi possível buscar os contatos."
            break
        }
        // The first page tells how many contacts were released to this user in all.
        if (cursor == null) total = page.availableContacts ?: page.totalContacts ?: page.contacts.size

        for (contact in page.contacts) {
            // Checked before each contact, so a contact already being saved finishes first.
            if (importStatus.value.cancelled) break
            val saved = saveImportedContactToAgenda(
                context,
                FcmImportContact(contact.id, contact.name, contact.number, contact.type, "import"),
                groupId,
                syncTarget
            )
            // As in the push import, a saved contact counts as imported even when its ack fails.
            if (saved) {
                imported++
                sendImportAck(token, contact.id, "import")
            } else {
                failed++
            }
            // The message shows the name of the contact handled last, saved or not.
            importStatus.value = importStatus.value.copy(
                processed = imported + failed, total = total, imported = imported, failed = failed, message = contact.name
            )
        }

        // The break above only leaves the for loop; this one ends the paging loop.
        if (importStatus.value.cancelled) break
        if (!page.hasMore || page.nextCursor == null) {
            // The plan's quota ran out (this page used what was left) while released contacts
            // were still left to pull.
            val quotaLeft = page.quotaRemaining
            // Example: total 50, 30 processed, last page of 10 with quota_remaining 10 gives
            // planLimitRemaining 20.
            if (quotaLeft != null && quotaLeft <= page.contacts.size && imported + failed < total) {
                planLimitRemaining = total - imported - failed
            }
            break
        }
        // Non-null here, because the check above breaks on a null cursor.
        cursor = page.nextCursor
    }

    // Read before the final copy. The copy keeps cancelled as it is.
    val cancelled = importStatus.value.cancelled
    importStatus.value = importStatus.value.copy(
        running = false, finished = true, finishedAt = System.currentTimeMillis(),
        planLimitReached = planLimitRemaining > 0, planLimitRemaining = planLimitRemaining
    )
    return ImportExecutionResult(
        processed = imported + failed, imported = imported, failed = failed, total = total, cancelled = cancelled,
        errorMessage = errorMessage, planLimitReached = planLimitRemaining > 0, planLimitRemaining = planLimitRemaining
    )
}
