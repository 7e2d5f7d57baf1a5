/*
 * Mirrors contactsLauncherFirstRefresh argument for argument, delegating the whole refresh to
 * refreshDashboardData with every parameter passed through untouched. The caller owns all the
 * MutableState and MutableIntState holders it supplies.
 */
package meldaza.featdigital.io

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun contactsLauncherSecondRefresh(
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
    // The coroutine suspends until refreshDashboardData finishes. Any update it makes to these
    // holders is observed by whatever Compose code reads them.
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
