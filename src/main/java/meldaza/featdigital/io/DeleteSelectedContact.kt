/*
 * Deletes the targeted contact from the device agenda, may acknowledge the removal to the server,
 * then reloads the marked contacts, closes the modal and toasts the result.
 */
package meldaza.featdigital.io

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

suspend fun deleteSelectedContact(
    context: Context,
    token: String,
    deleteTargetContact: MutableState<AgendaMarkedContact?>,
    isDeletingContact: MutableState<Boolean>,
    importedAgendaContacts: MutableState<List<AgendaMarkedContact>>,
    showDeleteContactConfirmModal: MutableState<Boolean>,
    scope: CoroutineScope,
    toastState: MutableState<ToastState>
) {
    val contact = deleteTargetContact.value ?: return
    isDeletingContact.value = true
    val deleted = deleteImportedContactFromAgenda(context, contact.rawContactId)
    // Stays null when no removal acknowledgement was sent to the server
    var removeAck: Boolean? = null
    val importId = contact.importContactId?.toIntOrNull()
    // The acknowledgement is sent only after a successful local delete, with a non-blank token and
    // a numeric import id, so an id of "abc" or null skips it.
    if (deleted && token.isNotBlank() && importId != null) {
        removeAck = sendImportRemoveAck(token, importId)
    }
    isDeletingContact.value = false
    // On failure, the confirm modal and the target contact are left unchanged.
    if (!deleted) {
        showToast(scope, toastState, "Não foi possível excluir o contato.", ToastType.ERROR)
        return
    }

    importedAgendaContacts.value = fetchMarkedContactsFromAgenda(context)
    showDeleteContactConfirmModal.value = false
    deleteTargetContact.value = null
    // A skipped acknowledgement (null) counts as full success; only false gives the partial-sync
    // message.
    if (removeAck == false) {
        showToast(scope, toastState, "Contato excluído, mas não foi possível sincronizar a remoção.", ToastType.INFO)
    } else {
        showToast(scope, toastState, "Contato excluído com sucesso.", ToastType.SUCCESS)
    }
}
