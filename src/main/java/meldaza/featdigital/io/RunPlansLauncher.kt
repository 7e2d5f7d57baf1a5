/*
 * Reloads the dashboard for the plans screen: it raises isLoading, hands every state holder it
 * received, unchanged, to refreshDashboardData, and lowers isLoading afterwards.
 */
package meldaza.featdigital.io

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun runPlansLauncher(
    isLoading: MutableState<Boolean>,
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
    userPlanIsActive: MutableState<Boolean>
) {
    // Raised before the refresh, so the caller's loading state covers the whole reload, apart from
    // the per-section flags isLoadingFaqs and isLoadingAgendaContacts that are forwarded.
    isLoading.value = true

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

    // Lowered only after refreshDashboardData returns. There is no result check or error branch,
    // so the flag is cleared whatever the refresh produced.
    isLoading.value = false
}
