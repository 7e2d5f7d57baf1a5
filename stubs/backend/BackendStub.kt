// Stands in for the app's backend, which can't be had here: app-backend.example/api/ (BASE_API_URL),
// app.example/api/user/info and contacts-platform.example/api/sync/import-ack. A small HTTP server on
// 127.0.0.1 keeps users (token, name, number, plan), the sync lists and their members, released
// contacts with a per-plan quota, acks, reports, FAQs and FCM tokens in memory and answers from them.
// The app's fixed https URLs of those three hosts reach it unchanged through a URL stream handler
// factory, installed once per JVM, that reads the current server's port at connect time.
package meldaza.featdigital.io.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object BackendStub {
    private const val PORT_PROPERTY = "meldaza.backend.port"
    private val HOSTS = setOf("app-backend.example", "app.example", "contacts-platform.example")
    private const val PAGE_SIZE = 2

    private class User(
        val id: Int, val token: String, var name: String, var number: String, val planId: Int, val planName: String,
        val planPrice: Double, val maxContacts: Int, val expiration: String, val active: Boolean,
    ) {
        /** Ids of the other users' contacts this user acknowledged as imported. */
        val imported = linkedSetOf<Int>()
    }

    private class SyncList(val number: Int) {
        val members = mutableListOf<User>()
        var open = true
        var released = false
    }

    private var server: HttpServer? = null
    private val users = linkedMapOf<String, User>()
    private val planIds = mutableMapOf<String, Int>()
    private val lists = mutableListOf<SyncList>()
    private val faqs = mutableListOf<JSONObject>()
    private val ackLog = mutableListOf<Pair<Int, String>>()
    private val reportLog = mutableListOf<List<String>>()
    private val fcmLog = mutableMapOf<String, String>()

    @Volatile var appVersion = "1.0"
    @Volatile var appDownloadUrl = "https://app.example/download"
    val acks: List<Pair<Int, String>> get() = synchronized(this) { ackLog.toList() }
    val reports: List<List<String>> get() = synchronized(this) { reportLog.toList() }
    val fcmTokens: Map<String, String> get() = synchronized(this) { fcmLog.toMap() }

    /** Starts this class loader's server if needed and points the https hosts at it. */
    @Synchronized
    fun start() {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        server = running
        // The factory can be set once per JVM (and Robolectric loads this object once per sandbox), so it
        // looks the port up on every connection.
        if (System.getProperty(PORT_PROPERTY) == null) URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    if (u.host !in HOSTS) throw IOException("No network here: ${u.host}")
                    val port = System.getProperty(PORT_PROPERTY).toInt()
                    return URL("http", "127.0.0.1", port, "/" + u.host + u.file).openConnection(Proxy.NO_PROXY)
                }
            }
        }
        System.setProperty(PORT_PROPERTY, running.address.port.toString())
    }

    @Synchronized
    fun reset() {
        users.clear(); planIds.clear(); lists.clear(); faqs.clear(); ackLog.clear(); reportLog.clear(); fcmLog.clear()
        appVersion = "1.0"
    }

    @Synchronized
    fun createUser(
        name: String, number: String, planName: String = "Básico", planPrice: Double = 0.0,
        maxContacts: Int = 100, expiration: String = "31/12/2027", active: Boolean = true,
    ): String {
        val token = UUID.randomUUID().toString()
        val planId = planIds.getOrPut(planName) { planIds.size + 1 }
        users[token] = User(users.size + 1, token, name, number, planId, planName, planPrice, maxContacts, expiration, active)
        return token
    }

    @Synchronized
    fun openList(): Int {
        lists.lastOrNull()?.open = false
        lists += SyncList(lists.size + 1)
        return lists.size
    }

    @Synchronized
    fun releaseList() {
        lists.last().apply { open = false; released = true }
    }

    @Synchronized
    fun join(token: String) {
        joinList(users.getValue(token))
    }

    @Synchronized
    fun addFaq(title: String, description: String, youtubeUrl: String? = null) {
        faqs += JSONObject().put("id", faqs.size + 1).put("title", title).put("description", description)
            .put("position", faqs.size + 1).put("created", LocalDate.now().toString()).put("youtube_url", youtubeUrl)
    }

    @Synchronized fun userName(token: String): String? = users[token]?.name
    @Synchronized fun userNumber(token: String): String? = users[token]?.number

    /** The latest list the user belongs to. */
    private fun listFor(user: User) = lists.lastOrNull { user in it.members }

    /** Returns the answer's code and the list number. */
    private fun joinList(user: User): Pair<String, Int?> {
        val open = lists.lastOrNull()?.takeIf { it.open } ?: return "NO_OPEN_LIST" to null
        return when {
            !user.active || user.number.isBlank() -> "NO_ACTIVE_CONTACT" to null
            user in open.members -> "ALREADY_IN_LIST" to open.number
            else -> {
                open.members += user
                "JOINED" to open.number
            }
        }
    }

    private fun updateProfile(user: User, name: String, number: String): String = when {
        name.trim().length !in 3..16 -> "VALIDATION_ERROR"
        !number.matches(Regex("55\\d{11}")) -> "INVALID_NUMBER"
        users.values.any { it !== user && it.number == number } -> "NUMBER_IN_USE"
        number != user.number && listFor(user)?.released == false -> "NUMBER_LOCKED_IN_LIST"
        else -> {
            user.name = name.trim()
            user.number = number
            "CONTACT_UPDATED"
        }
    }

    private fun report(user: User, number: String, type: String, description: String): String {
        val digits = number.filter(Char::isDigit)
        val target = users.values.firstOrNull { it.number.filter(Char::isDigit) == digits }
        return when {
            target == null -> "CONTACT_NOT_FOUND"
            target === user -> "CANNOT_REPORT_SELF"
            reportLog.any { it[0] == user.token && it[1].filter(Char::isDigit) == digits } -> "ALREADY_REPORTED"
            else -> {
                reportLog += listOf(user.token, number, type, description)
                "REPORT_SUBMITTED"
            }
        }
    }

    /** Other members of the user's released list not yet imported by the user (null before release). */
    private fun pending(user: User) = listFor(user)?.takeIf { it.released }?.members?.filter { it !== user && it.id !in user.imported }

    private fun contactJson(user: User) = JSONObject().put("id", user.id).put("number", user.number).put("name", user.name)
        .put("type", if (user.active && user.planPrice > 0) "premium" else "member")

    private fun pull(user: User, cursor: Int): Pair<Int, JSONObject> {
        val list = listFor(user)?.takeIf { it.released } ?: return 409 to fail("LIST_NOT_RELEASED")
        val pending = pending(user).orEmpty()
        val quota = maxOf(0, user.maxContacts - user.imported.size)
        val after = pending.filter { it.id > cursor }.sortedBy { it.id }
        val page = after.take(minOf(PAGE_SIZE, quota))
        val hasMore = after.size > page.size && quota > page.size
        return 200 to ok(JSONObject()
            .put("contacts", JSONArray(page.map(::contactJson)))
            .put("next_cursor", if (hasMore) page.last().id.toString() else null)
            .put("has_more", hasMore)
            .put("quota_remaining", quota)
            .put("quota_pull_limit", user.maxContacts)
            .put("available_contacts", pending.size)
            .put("total_contacts", list.members.size - 1))
    }

    private fun dashboard(user: User): JSONObject {
        val list = listFor(user)
        val pending = pending(user)
        return JSONObject()
            .put("user", JSONObject().put("name", user.name).put("number", user.number))
            .put("plan", JSONObject().put("id", user.planId).put("name", user.planName).put("price", user.planPrice)
                .put("max_contacts", user.maxContacts).put("expiration", user.expiration).put("active", user.active))
            .put("sync", JSONObject()
                .put("is_batch_open", lists.lastOrNull()?.open == true)
                .put("is_in_list", list != null)
                .put("user_batch_status", if (list == null) "" else if (list.released) "released" else "waiting")
                .put("available_contacts", pending?.size)
                .put("is_import_done", pending?.isEmpty() == true))
    }

    private fun ack(user: User, id: Int, type: String): Pair<Int, JSONObject> {
        if (users.values.none { it.id == id && it !== user }) return 404 to fail("CONTACT_NOT_FOUND")
        ackLog += id to type
        return if (type == "remove") {
            user.imported -= id
            200 to JSONObject().put("ok", true).put("code", "IMPORT_REMOVED")
        } else {
            user.imported += id
            200 to JSONObject().put("ok", true).put("code", "IMPORT_ACKNOWLEDGED")
        }
    }

    private fun ok(data: JSONObject) = JSONObject().put("ok", true).put("data", data)
    private fun fail(code: String) = JSONObject().put("ok", false).put("code", code)
    /** Codes of the POST answers; any other code is a refusal (422). */
    private fun answer(code: String): Pair<Int, JSONObject> {
        val ok = code in setOf("JOINED", "ALREADY_IN_LIST", "CONTACT_UPDATED", "REPORT_SUBMITTED")
        return (if (ok) 200 else 422) to JSONObject().put("ok", ok).put("code", code)
    }

    /** Routes "/<host>/api/<path>" (the form the URL handler gives) by the caller's bearer token. */
    private fun route(path: String, user: User?, body: JSONObject, query: Map<String, String>): Pair<Int, JSONObject> {
        if (path == "/app-backend.example/api/app/info") {
            return 200 to ok(JSONObject().put("version", appVersion).put("download_url", appDownloadUrl))
        }
        if (user == null) return 401 to fail("INVALID_TOKEN")
        return when (path) {
            "/app-backend.example/api/auth/validate" -> 200 to ok(JSONObject().put("name", user.name))
            "/app-backend.example/api/dashboard" -> 200 to ok(dashboard(user))
            "/app-backend.example/api/faqs" -> 200 to ok(JSONObject().put("faqs", JSONArray(faqs)))
            "/app-backend.example/api/sync/join" -> joinList(user).let { (code, number) ->
                answer(code).also { it.second.put("batch_id", number) }
            }
            "/app-backend.example/api/sync/participants" -> 200 to ok(JSONObject().put("participants",
                JSONArray((listFor(user) ?: lists.lastOrNull())?.members.orEmpty().map { it.name })))
            "/app-backend.example/api/sync/pull" -> pull(user, query["cursor"]?.toIntOrNull() ?: 0)
            "/app-backend.example/api/user/profile" ->
                answer(updateProfile(user, body.optString("name"), body.optString("number")))
            "/app-backend.example/api/reports/ban" -> answer(report(user, body.optString("number"),
                body.optString("report_type"), body.optString("description")))
            "/app-backend.example/api/app/fcm-token" -> {
                fcmLog[user.token] = body.optString("fcm_token")
                200 to JSONObject().put("ok", true)
            }
            "/app.example/api/user/info" -> 200 to ok(JSONObject().put("user", JSONObject()
                .put("ids", user.id.toString())
                .put("account_status", if (user.active) "active" else "inactive")
                .put("plan", JSONObject().put("id", user.planId).put("name", user.planName))))
            "/contacts-platform.example/api/sync/import-ack" -> ack(user, body.optInt("id"), body.optString("type"))
            else -> 404 to fail("NOT_FOUND")
        }
    }

    private fun handle(exchange: HttpExchange) {
        val (code, json) = synchronized(this) {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val user = users[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            route(exchange.requestURI.path, user, if (text.isBlank()) JSONObject() else JSONObject(text), query)
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
