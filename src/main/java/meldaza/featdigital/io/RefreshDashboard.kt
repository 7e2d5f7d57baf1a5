/*
 * Wraps a dashboard data reload in refresh and loading flags. Both flags are raised before
 * refreshDashboardData runs and lowered after it returns, so a UI reading them shows progress for
 * the whole reload.
 */
package meldaza.featdigital.io

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun refreshDashboard(
    token: String,
    context: Context,
    isRefreshing: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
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
    isRefreshing.value = true
    isLoading.value = true
    // Every per-section state is passed straight through, so this function itself changes only
    // isRefreshing and isLoading.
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
    // These resets run only when refreshDashboardData returns normally; an exception leaves both
    // flags true.
    isLoading.value = false
    isRefreshing.value = false
}
