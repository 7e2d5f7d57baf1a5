/*
 * Refreshes the dashboard's screen state in three steps run one after another. The dashboard call
 * fills the user, plan and sync states, the faqs call replaces the FAQ list, and then the marked
 * contacts are read from the device agenda. Each step writes straight into the MutableState
 * holders passed in, so the screen recomposes as each part arrives. The dashboard part has no
 * loading flag of its own.
 */
package meldaza.featdigital.io

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * GET dashboard answers {"ok", "data": {"user": {"name", "number"}, "plan": {"id", "name", "price",
 * "max_contacts", "expiration", "active"}, "sync": {"is_batch_open", "is_in_list",
 * "user_batch_status", "available_contacts", "is_import_done"}}} and GET faqs answers {"ok",
 * "data": {"faqs": [{"id", "title", "description", "position", "created", "youtube_url"}]}}. A failed
 * call leaves the previous values; each loading flag is true only while its part loads.
 */
suspend fun refreshDashboardData(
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
    // Only a 2xx answer that carries a data object updates anything; otherwise every user, plan
    // and sync state keeps its old value.
    callBackendApi("dashboard", token)?.takeIf { it.first in 200..299 }?.second?.optJSONObject("data")?.let { data ->
        val user = data.getJSONObject("user")
        val plan = data.getJSONObject("plan")
        val sync = data.getJSONObject("sync")
        // optString gives an empty string, not null, for a missing name or number.
        userName.value = user.optString("name")
        userNumber.value = user.optString("number")
        userPlanId.intValue = plan.optInt("id")
        userPlan.value = plan.optString("name")
        userPlanPrice.value = plan.optDouble("price", 0.0)
        userPlanMaxContacts.value = plan.optInt("max_contacts")
        userPlanExpiration.value = plan.optString("expiration")
        userPlanIsActive.value = plan.optBoolean("active", false)
        syncStatus.value = SyncStatus(
            isBatchOpen = sync.optBoolean("is_batch_open", false),
            isInList = sync.optBoolean("is_in_list", false),
            userBatchStatus = sync.optString("user_batch_status"),
            availableContactsToImport = if (sync.has("available_contacts")) sync.getInt("available_contacts") else null,
            isImportDone = sync.optBoolean("is_import_done", false)
        )
    }

    isLoadingFaqs.value = true
    callBackendApi("faqs", token)?.takeIf { it.first in 200..299 }?.second?.optJSONObject("data")?.optJSONArray("faqs")?.let { list ->
        appFaqs.value = (0 until list.length()).map { i ->
            val item = list.getJSONObject(i)
            AppFaqItem(
                id = item.optInt("id"),
                title = item.optString("title"),
                description = item.optString("description"),
                position = item.optInt("position"),
                created = item.optString("created"),
                youtubeUrl = if (item.has("youtube_url")) item.getString("youtube_url") else null
            )
        }
    }
    // Cleared whether or not the faqs call succeeded, so after a failure the old list is still
    // shown.
    isLoadingFaqs.value = false

    isLoadingAgendaContacts.value = true
    // The agenda read starts only after both network calls have returned.
    importedAgendaContacts.value = fetchMarkedContactsFromAgenda(context)
    isLoadingAgendaContacts.value = false
}
