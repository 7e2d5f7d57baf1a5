/*
 * Joins the user to a sync list and reports the outcome in a toast, with the isJoining flag raised
 * around the whole run. The result of joinSyncList drives each step: its success flag picks the
 * error or success branch, its status picks the message, and batchId, when present, is shown in
 * the text. Only a successful result triggers refreshDashboardData, which receives every dashboard
 * state holder passed in here, unchanged.
 */
package meldaza.featdigital.io

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun runJoinList(
    token: String,
    isJoining: MutableState<Boolean>,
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
    isJoining.value = true

    // Suspends 500 ms before the request, so isJoining stays true at least that long even when
    // joinSyncList answers at once.
    delay(500)

    val joinResult = joinSyncList(token)

    if (!joinResult.success) {
        // Any failure status not listed here falls back to the generic retry message.
        val message = when (joinResult.status) {
            "NO_ACTIVE_CONTACT" -> "Você precisa ter um contato ativo para entrar na lista."
            "NO_OPEN_LIST" -> "Não há lista aberta no momento."
            else -> "Não foi possível entrar na lista. Tente novamente."
        }

        showToast(
            scope = scope,
            toastState = toastState,
            message = message,
            type = ToastType.ERROR
        )
    } else {
        val joinMsg = when (joinResult.status) {
            "ALREADY_IN_LIST" -> "Você já está na lista."
            else -> {
                // A null batchId drops the number, and batchId 7 gives "Você entrou na lista #7!
                // ...". ALREADY_IN_LIST is matched first, so that message never shows a number.
                if (joinResult.batchId != null) {
                    "Você entrou na lista #${joinResult.batchId}! Aguarde a liberação para importar. 🚀"
                } else {
                    "Você entrou na lista! Aguarde a liberação para importar. 🚀"
                }
            }
        }

        // A successful ALREADY_IN_LIST is shown as INFO, and every other successful status counts
        // as a new join and shows SUCCESS.
        showToast(
            scope = scope,
            toastState = toastState,
            message = joinMsg,
            type = if (joinResult.status == "ALREADY_IN_LIST") ToastType.INFO else ToastType.SUCCESS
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

    // Cleared on both branches, after the toast and, on success, after the refresh call returns.
    isJoining.value = false
}
