package meldaza.featdigital.io

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import meldaza.featdigital.io.controllers.ApiConfig
import org.json.JSONObject

/**
 * Calls `BASE_API_URL + path`: POST with the JSON body when one is given, GET otherwise. Returns the
 * status code with the JSON answer (read from the error stream outside 2xx), or null when the call
 * fails or the answer is not JSON.
 */
internal suspend fun callBackendApi(path: String, token: String?, body: JSONObject? = null): Pair<Int, JSONObject>? = withContext(Dispatchers.IO) {
    var connection: HttpURLConnection? = null
    try {
        connection = (URL(ApiConfig.BASE_API_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = if (body != null) "POST" else "GET"
            // Connect and read each time out after 15 seconds, so one call can wait about 30
            // seconds before it returns null.
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
        }
        // The body must be written before responseCode is read. Reading responseCode sends the
        // request, and the output stream cannot be opened after that.
        body?.let { json -> connection.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) } }
        val code = connection.responseCode
        // errorStream can be null when an error answer has no body. The text is then empty,
        // JSONObject throws, and the call returns null instead of the status code.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        code to JSONObject(stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
    } catch (_: Exception) {
        null
    } finally {
        // Runs on every path, including the null return from the catch.
        connection?.disconnect()
    }
}
