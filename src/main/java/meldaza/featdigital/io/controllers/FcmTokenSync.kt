/*
 * Posts the device's FCM token to the authenticated backend. syncFcmTokenToApi rejects blank
 * tokens, collects the app version and an ANDROID_ID-based device id, then calls sendToken on the
 * IO dispatcher. sendToken sends a JSON POST with a bearer header and returns true only for a 2xx
 * response; any exception gives false. The caller gets one Boolean and a log line, with no retry.
 */
package meldaza.featdigital.io.controllers

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val FCM_TOKEN_URL = "${ApiConfig.BASE_API_URL}app/fcm-token"

/**
 * Envia token FCM atual do aparelho para a API autenticada.
 */
suspend fun syncFcmTokenToApi(context: Context, authToken: String, fcmToken: String): Boolean = withContext(Dispatchers.IO) {
    // Blank credentials return false before any package lookup or network call.
    if (authToken.isBlank() || fcmToken.isBlank()) return@withContext false

    // A missing package or null versionName becomes an empty string, so the sync still runs.
    val appVersion = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull()?.trim().orEmpty()

    val androidId = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
    ).orEmpty()
    // A blank ANDROID_ID falls back to a fixed placeholder, so the id is never empty.
    val deviceId = if (androidId.isNotBlank()) "android-$androidId" else "android-unknown"

    val ok = sendToken(
        endpoint = FCM_TOKEN_URL,
        bearerToken = authToken,
        fcmToken = fcmToken,
        deviceId = deviceId,
        appVersion = appVersion
    )
    if (ok) {
        Log.d("AppFCM", "Token FCM enviado para API: $FCM_TOKEN_URL")
    } else {
        Log.w("AppFCM", "Falha ao enviar token FCM para API.")
    }
    ok
}

private fun sendToken(
    endpoint: String,
    bearerToken: String,
    fcmToken: String,
    deviceId: String,
    appVersion: String
): Boolean {
    var conn: HttpURLConnection? = null
    return try {
        conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $bearerToken")
            doOutput = true
        }
        val body = JSONObject().apply {
            put("fcm_token", fcmToken)
            put("device_id", deviceId)
            put("platform", "android")
            put("app_version", appVersion)
        }
        conn.outputStream.use { output ->
            output.write(body.toString().toByteArray(Charsets.UTF_8))
        }
        val code = conn.responseCode
        // For example, 204 yields true and 401 yields false.
        code in 200..299
    } catch (_: Exception) {
        false
    } finally {
        // Runs on every path and releases the connection even when the write or read throws.
        conn?.disconnect()
    }
}
