package meldaza.featdigital.io

import java.net.URLEncoder

/**
 * GET sync/pull[?cursor=] answers one page: {"ok", "data": {"contacts": [{"id", "number", "name",
 * "type"}], "next_cursor", "has_more", "quota_remaining", "quota_pull_limit", "available_contacts",
 * "total_contacts"}}; absent fields stay null. Null on any failure.
 */
internal suspend fun pullImportContacts(token: String, cursor: String?): ImportPullResponse? {
    // A null cursor asks for the first page. The cursor is URL-encoded so characters like "&" or
    // "=" can't break the query.
    val path = if (cursor == null) "sync/pull" else "sync/pull?cursor=" + URLEncoder.encode(cursor, "UTF-8")
    // A non-2xx status is treated the same as no answer.
    val data = callBackendApi(path, token)?.takeIf { it.first in 200..299 }?.second?.optJSONObject("data") ?: return null
    val list = data.optJSONArray("contacts") ?: return null
    // has() keeps an absent count null instead of letting it read as 0.
    fun intOrNull(key: String) = if (data.has(key)) data.getInt(key) else null
    return ImportPullResponse(
        contacts = (0 until list.length()).map { i ->
            val item = list.getJSONObject(i)
            // id, number and name must be present or getInt/getString throws. A missing type
            // becomes "".
            ImportPullContact(item.getInt("id"), item.getString("number"), item.getString("name"), item.optString("type"))
        },
        nextCursor = if (data.has("next_cursor")) data.getString("next_cursor") else null,
        hasMore = data.optBoolean("has_more", false),
        quotaRemaining = intOrNull("quota_remaining"),
        quotaPullLimit = intOrNull("quota_pull_limit"),
        availableContacts = intOrNull("available_contacts"),
        totalContacts = intOrNull("total_contacts"),
    )
}
