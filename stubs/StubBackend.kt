/*
 * Stand-in for the app's REST backend, which can't be had here: a small working server written
 * from ApiService and the DTOs. It loads stubs/seed.json (users with passwords and project roles,
 * projects, zones, zone parts, the status moves allowed per role) and serves the API over it in
 * memory on 127.0.0.1, with okhttp's MockWebServer doing the HTTP. Business failures answer 200
 * with success false; an unknown or expired access token gets 401; no token is a guest, except on
 * auth/me and auth/logout, which answer 401 without one.
 */
package com.syrovex.mapper.stubs

import com.squareup.moshi.Moshi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.util.UUID

@Suppress("UNCHECKED_CAST")
class StubBackend(
    seedFile: File = File("stubs/seed.json"),
    // The access token's life, short enough for a test to see it expire when set so
    private val accessTokenLife: Duration =
        Duration.ofSeconds(System.getProperty("stub.accessTokenSeconds", "900").toLong()),
    private val refreshTokenLife: Duration = Duration.ofDays(30)
) : Dispatcher() {

    private val json = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()
    private val seed = whole(json.fromJson(seedFile.readText())) as Map<String, Any?>
    private val users = seed["users"] as List<Map<String, Any?>>
    private val projects = seed["projects"] as List<Map<String, Any?>>
    private val zones = seed["zones"] as List<Map<String, Any?>>
    private val parts = (seed["zone_parts"] as List<Map<String, Any?>>).map { it.toMutableMap() }
    private val statusMoves = seed["status_moves"] as Map<String, Map<String, List<String>>>

    // A token and its partner: an access token's refresh token and the other way round
    private class Token(val userId: Long, val expiresAt: Instant, val partner: String)
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()
    private val statuses = mutableListOf<Map<String, Any?>>()
    private var imageCount = 0L

    /** Uploaded images by the name that the status records. */
    val images = HashMap<String, ByteArray>()

    private var server: MockWebServer? = null
    val port: Int get() = server!!.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"

    /** Serves on 127.0.0.1 at [port] (0: any free one); the data stays as it is across restarts. */
    fun start(port: Int = 0): StubBackend {
        server = MockWebServer().also {
            it.dispatcher = this
            it.start(InetAddress.getByName("127.0.0.1"), port)
        }
        return this
    }

    fun stop() {
        server?.shutdown()
        server = null
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val path = request.requestUrl!!.encodedPath.removePrefix("/api/").trimEnd('/')
        val seg = path.split('/')
        val post = request.method == "POST"
        val header = request.getHeader("Authorization")
        val user = header?.let { h ->
            val token = accessTokens[h.substringAfter(' ')]
            if (token == null || token.expiresAt.isBefore(Instant.now())) return reply(401, envelope(false, "Invalid or expired token"))
            users.first { it["id"] == token.userId }
        }
        return when {
            post && path == "auth/login" -> login(body(request))
            post && path == "auth/refresh" -> refresh(body(request))
            path.startsWith("auth/") && user == null -> reply(401, envelope(false, "Not signed in"))
            path == "auth/me" -> reply(200, envelope(true, null, user!! - "password"))
            post && path == "auth/logout" -> {
                accessTokens.remove(header!!.substringAfter(' '))?.let { refreshTokens.remove(it.partner) }
                reply(200, envelope(true, "Logged out"))
            }
            path == "projects" -> reply(200, envelope(true, null, projects))
            seg[0] == "project-zones" && seg.size == 2 ->
                reply(200, envelope(true, null, zones.filter { it["project_id"] == seg[1].toLongOrNull() }))
            seg[0] == "zone-data" && seg.size == 2 -> {
                val zoneId = seg[1].toLongOrNull()
                if (zones.none { it["id"] == zoneId }) reply(200, envelope(false, "Zone not found"))
                else reply(200, envelope(true, null, parts.filter { it["project_zone_id"] == zoneId }))
            }
            seg[0] == "zone-part" && seg.size == 3 -> {
                val part = parts.find { it["id"] == seg[1].toLongOrNull() }
                    ?: return reply(404, envelope(false, "Zone part not found"))
                when {
                    request.method == "PATCH" && seg[2] == "properties" -> {
                        val given = body(request)["properties"] as Map<String, Any?>
                        part["properties"] = (part["properties"] as? Map<String, Any?>).orEmpty() + given
                        reply(200, envelope(true, "Properties updated", part))
                    }
                    seg[2] == "allowed-statuses" -> {
                        val role = roleIn(part, user)
                        reply(200, mapOf("current" to part["status"], "role" to role, "allowed" to allowed(part, role)))
                    }
                    else -> reply(404, envelope(false, "Not found"))
                }
            }
            post && path == "part-status" -> createStatus(request, user)
            seg[0] == "part-status-history" && seg.size == 2 -> reply(
                200,
                envelope(true, null, statuses.filter { it["zone_part_id"] == seg[1].toLongOrNull() }.reversed())
            )
            else -> reply(404, envelope(false, "Not found"))
        }
    }

    private fun login(body: Map<String, Any?>): MockResponse {
        val user = users.find { it["email"] == body["email"] && it["password"] == body["password"] }
            ?: return reply(200, envelope(false, "Invalid email or password"))
        return reply(200, envelope(true, "Logged in", issueTokens(user)))
    }

    // A refresh token is good once: it is swapped for a new pair
    private fun refresh(body: Map<String, Any?>): MockResponse {
        val token = refreshTokens.remove(body["refresh_token"])
        if (token == null || token.expiresAt.isBefore(Instant.now())) {
            return reply(401, envelope(false, "Invalid or expired refresh token"))
        }
        accessTokens.remove(token.partner)
        return reply(200, envelope(true, "Token refreshed", issueTokens(users.first { it["id"] == token.userId })))
    }

    private fun issueTokens(user: Map<String, Any?>): Map<String, Any?> {
        val now = Instant.now()
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        val userId = user["id"] as Long
        accessTokens[access] = Token(userId, now + accessTokenLife, refresh)
        refreshTokens[refresh] = Token(userId, now + refreshTokenLife, access)
        return mapOf(
            "user" to user - "password",
            "access_token" to access,
            "access_token_expires_at" to accessTokens.getValue(access).expiresAt.toString(),
            "refresh_token" to refresh,
            "refresh_token_expires_at" to refreshTokens.getValue(refresh).expiresAt.toString(),
            "token_type" to "Bearer"
        )
    }

    // The caller's role in the part's project; guest without a token or without a role there
    private fun roleIn(part: Map<String, Any?>, user: Map<String, Any?>?): String {
        val projectId = zones.first { it["id"] == part["project_zone_id"] }["project_id"]
        val roles = user?.get("project_roles") as? List<Map<String, Any?>>
        return roles?.find { it["project_id"] == projectId }?.get("role") as? String ?: "guest"
    }

    private fun allowed(part: Map<String, Any?>, role: String): List<String> =
        statusMoves[role]?.get(part["status"]).orEmpty()

    private fun createStatus(request: RecordedRequest, user: Map<String, Any?>?): MockResponse {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val fields = HashMap<String, String>()
        val files = mutableListOf<Pair<String, ByteArray>>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val item = reader.nextPart() ?: break
                val disposition = item.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                if (fileName != null) files += fileName to item.body.readByteArray()
                else fields[name] = item.body.readUtf8()
            }
        }
        val part = parts.find { it["id"] == fields["feature_id"]?.toLongOrNull() }
            ?: return reply(200, envelope(false, "Zone part not found"))
        val status = fields["status"]
        if (status !in allowed(part, roleIn(part, user))) {
            return reply(200, envelope(false, "Moving from ${part["status"]} to $status is not allowed"))
        }
        val id = statuses.size + 1L
        val now = Instant.now().toString()
        val statusImages = files.map { (fileName, bytes) ->
            val stored = "status-images/$id/$fileName"
            images[stored] = bytes
            mapOf("id" to ++imageCount, "zone_part_status_id" to id, "image" to stored, "comment" to null)
        }
        val record = mapOf(
            "id" to id, "zone_part_id" to part["id"], "user_id" to user!!["id"], "status" to status,
            "comment" to fields["comment"], "created_at" to now, "status_images" to statusImages
        )
        statuses += record
        part += mapOf("status" to status, "status_updated_at" to now, "status_updated_by" to user["id"], "status_update_id" to id)
        return reply(200, envelope(true, "Status created", record))
    }

    private fun body(request: RecordedRequest) = whole(json.fromJson(request.body.readUtf8())) as Map<String, Any?>

    private fun envelope(success: Boolean, message: String?, data: Any? = null) =
        mapOf("success" to success, "message" to message, "data" to data)

    private fun reply(code: Int, body: Any?) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(json.toJson(body))

    // JSON numbers come in as doubles; whole ones become longs, so ids compare and print as ids
    private fun whole(value: Any?): Any? = when (value) {
        is Double -> if (value % 1.0 == 0.0) value.toLong() else value
        is Map<*, *> -> value.mapValues { whole(it.value) }
        is List<*> -> value.map { whole(it) }
        else -> value
    }
}

/** Runs the stand-in alone: port from the first argument, else the stub.port property, else 8080. */
fun main(args: Array<String>) {
    val backend = StubBackend().start(args.firstOrNull()?.toInt() ?: System.getProperty("stub.port", "8080").toInt())
    println("Stub backend serving ${backend.baseUrl}")
    Thread.currentThread().join()
}
