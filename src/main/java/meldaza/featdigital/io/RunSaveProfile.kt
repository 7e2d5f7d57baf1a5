/*
 * Saves edits to the user's name and number through updateUserProfile and turns the returned
 * status into user feedback. Only the exact status CONTACT_UPDATED counts as success: it closes
 * the edit modal, shows a success toast and reloads the dashboard through refreshDashboardData
 * with all the forwarded state holders. Any other status shows an error toast and leaves the modal
 * open with the entered values. isSavingProfile is raised first and lowered last, around both
 * branches.
 */
package meldaza.featdigital.io

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun runSaveProfile(
    token: String,
    newName: String,
    newNumber: String,
    isSavingProfile: MutableState<Boolean>,
    showEditProfileModal: MutableState<Boolean>,
    scope: CoroutineScope,
    toastState: MutableState<ToastState>,
    context: Context,
    isLoadingFaqs: MutableState<Boolean>,
    appFaqs: MutableState<List<AppFaqItem>>,
    isLoadingAgendaContacts: MutableState<Boolean>,
    importedAgendaContacts: MutableState<List<AgendaMarkedContact>>,
    userName: MutableState<String>,
    userNumber: MutableState<String>,
    syncStatus: MutableState<SyncStatus>,
    userPlanId: MutableIntState,
    userPlan: MutableState<String>,
    userPlanPrice: MutableState<Double>,
    userPlanMaxContacts: MutableState<Int>,
    userPlanExpiration: MutableState<String>,
    userPlanIsActive: MutableState<Boolean>
) {
    isSavingProfile.value = true

    val status = updateUserProfile(
        token = token,
        newName = newName,
        newNumber = newNumber
    )

    // The 500 ms pause comes after the update call here, so the result is already known but the
    // feedback waits, and isSavingProfile stays true through it.
    delay(500)

    val success = (status == "CONTACT_UPDATED")

    if (!success) {
        // Maps known failure statuses to messages; for example, NUMBER_IN_USE gives "Número já
        // está em uso.". Any other non-success status gets the generic message.
        val errorMessage = when (status) {
            "VALIDATION_ERROR" -> "Nome obrigatório."
            "UPDATE_FAILED" -> "Falha ao atualizar contato."
            "NUMBER_LOCKED_IN_LIST" -> "Não é possível alterar enquanto estiver em uma lista."
            "INVALID_NUMBER" -> "Número inválido."
            "NUMBER_IN_USE" -> "Número já está em uso."
            "NO_CONTACT" -> "Contato não encontrado."
            else -> "Erro ao atualizar perfil."
        }

        showToast(
            scope = scope,
            toastState = toastState,
            message = errorMessage,
            type = ToastType.ERROR
        )
    } else {
        // Closed only on success, before the toast and the refresh.
        showEditProfileModal.value = false

        showToast(
            scope = scope,
            toastState = toastState,
            message = "Perfil atualizado com sucesso!",
            type = ToastType.SUCCESS
        )

        refreshDashboardData(
            token = token,
            context = context,
            isLoadingFaqs = isLoadingFaqs,
            appFaqs = appFaqs,
            isLoadingAgendaContacts = isLoadingAgendaContacts,
            importedAgendaContacts = importedAgendaContacts,
            userName = userName,
            userNumber = userNumber,
            syncStatus = syncStatus,
            userPlanId = userPlanId,
            userPlan = userPlan,
            userPlanPrice = userPlanPrice,
            userPlanMaxContacts = userPlanMaxContacts,
            userPlanExpiration = userPlanExpiration,
            userPlanIsActive = userPlanIsActive
        )
    }

    isSavingProfile.value = false
}
