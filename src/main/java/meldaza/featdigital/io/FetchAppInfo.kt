package meldaza.featdigital.io

/**
 * GET app/info (no token) answers {"ok", "data": {"version", "download_url"}}.
 */
internal suspend fun fetchAppInfo(): AppInfoFetchResult {
    // A failed call, a non-2xx status, or a missing "data" object all become communicationError.
    // Missing fields become empty strings.
    val data = callBackendApi("app/info", null)?.takeIf { it.first in 200..299 }?.second?.optJSONObject("data")
        ?: return AppInfoFetchResult(communicationError = true)
    return AppInfoFetchResult(AppInfoResult(data.optString("version"), data.optString("download_url")))
}
