package meldaza.featdigital.io

/**
 * GET sync/participants answers {"ok", "data": {"participants": ["name", ...]}}; null on failure.
 */
suspend fun fetchSyncListParticipants(token: String): List<String>? {
    // Any non-2xx status, or a missing data object or participants array, gives null.
    val list = callBackendApi("sync/participants", token)?.takeIf { it.first in 200..299 }?.second
        ?.optJSONObject("data")?.optJSONArray("participants") ?: return null
    return (0 until list.length()).map { list.getString(it) }
}
