package meldaza.featdigital.io

import org.json.JSONObject

/**
 * POST sync/join answers {"ok", "code", "batch_id"}; a failed call gives an empty status, which the
 * caller shows as the generic error.
 */
internal suspend fun joinSyncList(token: String): JoinResult {
    // The HTTP status is not checked: any answer is parsed, and only no answer gives the empty
    // status.
    val json = callBackendApi("sync/join", token, JSONObject())?.second ?: return JoinResult(false, "")
    return JoinResult(
        success = json.optBoolean("ok", false),
        status = json.optString("code"),
        batchId = if (json.has("batch_id")) json.getInt("batch_id") else null
    )
}
