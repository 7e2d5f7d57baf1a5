package meldaza.featdigital.io

import org.json.JSONObject

/**
 * POST user/profile with the new name and number; returns the server's "code" (empty when the call
 * fails).
 */
suspend fun updateUserProfile(token: String, newName: String, newNumber: String): String {
    val body = JSONObject().put("name", newName).put("number", newNumber)
    // A failed call and a response with no "code" field both yield the empty string.
    return callBackendApi("user/profile", token, body)?.second?.optString("code").orEmpty()
}
