package meldaza.featdigital.io

import org.json.JSONObject

/**
 * POST reports/ban; returns the "ok" flag and the server's "code" (false and empty when the call
 * fails).
 */
suspend fun submitBanReportFromMainApp(token: String, number: String, reportType: String, description: String): Pair<Boolean, String> {
    val body = JSONObject()
        .put("number", number)
        .put("report_type", reportType)
        .put("description", description)
    val json = callBackendApi("reports/ban", token, body)?.second ?: return false to ""
    // A response without "ok" counts as false, and a missing "code" becomes an empty string, the
    // same value a failed call returns.
    return json.optBoolean("ok", false) to json.optString("code")
}
