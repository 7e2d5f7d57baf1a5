/*
 * Turns a delete-account request into a pre-filled support e-mail. It raises a sending flag while
 * the account info is fetched, then reports the outcome to the UI through toasts and the dialog
 * state.
 */
package meldaza.featdigital.io

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Fetches the account data and opens a pre-filled e-mail asking support to delete the account.
 */
suspend fun deleteAccount(
    token: String,
    context: Context,
    isSendingDeleteRequest: MutableState<Boolean>,
    showToast: (String, ToastType) -> Unit,
    showDeleteAccountDialog: MutableState<Boolean>
) {
    isSendingDeleteRequest.value = true
    val userInfo = fetchDeleteAccountUserInfo(token)
    isSendingDeleteRequest.value = false

    // A null result stops here with an error toast, so no e-mail is composed and the delete dialog
    // stays open.
    if (userInfo == null) {
        showToast("Não foi possível obter os dados da conta.", ToastType.ERROR)
        return
    }

    val subject = "Solicitação de exclusão de conta - MeldaZa"
    val body = buildDeleteAccountEmailBody(token, userInfo)
    val opened = openSupportEmailForDeleteRequest(context, subject, body)

    // The dialog is closed only when an e-mail app could be opened.
    if (opened) {
        showDeleteAccountDialog.value = false
        showToast("Email de solicitação preparado.", ToastType.SUCCESS)
    } else {
        showToast("Não foi possível abrir o email.", ToastType.ERROR)
    }
}
