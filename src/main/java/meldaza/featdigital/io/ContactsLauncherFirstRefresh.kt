/*
 * Hands the session token, a Context and the caller's Compose state holders to
 * refreshDashboardData, forwarding each argument unchanged and in the same order. The holders
 * cover FAQs, agenda contacts, user identity, sync status and plan details.
 */
package meldaza.featdigital.io

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun contactsLauncherFirstRefresh(
    token: String,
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
    userPlanIsActive: MutableState<Boolean>,
) {
    // As a suspend call, this returns only after refreshDashboardData completes; the state objects
    // are passed by reference, so any writes land directly in the caller's holders.
    refreshDashboardData(
        token,
        context,
        isLoadingFaqs,
        appFaqs,
        isLoadingAgendaContacts,
        importedAgendaContacts,
        userName,
        userNumber,
        syncStatus,
        userPlanId,
        userPlan,
        userPlanPrice,
        userPlanMaxContacts,
        userPlanExpiration,
        userPlanIsActive,
    )
}
