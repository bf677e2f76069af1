/*
 * Stand-in for the Supabase backend (Auth, PostgREST and the database functions), which can't be
 * had here. It keeps its tables in memory, loaded from stubs/seed.json, and answers only the
 * requests that supabase-kt sends for the app's calls. Instead of sending e-mail it prints the
 * confirmation and password-reset links on its standard output.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors

/** Starts the stand-in on the port of the setting STANDIN_PORT (default 54321). */
fun main() {
    val port = (System.getProperty("STANDIN_PORT") ?: System.getenv("STANDIN_PORT"))?.toInt() ?: 54321
    SupabaseStandIn(File("stubs/seed.json").readText()).start(port)
    println("Supabase stand-in listening on http://127.0.0.1:$port")
}

private class StandInUser(
    val id: String,
    var email: String,
    var password: String,
    var confirmed: Boolean,
    val createdAt: String,
    var lastSignInAt: String? = null
)

private class Reply(val status: Int, val body: String?, val contentType: String = "application/json")

private class ApiError(val status: Int, val body: JsonObject) : Exception()

class SupabaseStandIn(seedJson: String) {
    private val json = Json { ignoreUnknownKeys = true }
    private val seed = json.parseToJsonElement(seedJson).jsonObject
    private val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val keys = seed["keys"]?.jsonObject.orEmpty().mapValues { (_, v) -> v.jsonArray.map { it.jsonPrimitive.content } }
    private val defaults = seed["defaults"]?.jsonObject.orEmpty()
    private val users = mutableListOf<StandInUser>()
    private val accessTokens = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val confirmations = mutableMapOf<String, String>()
    /** Auth code to the user and the PKCE code challenge sent with the request. */
    private val authCodes = mutableMapOf<String, Pair<String, String?>>()
    private var port = 0

    /** Links that would have been e-mailed, newest last. */
    val sentLinks = mutableListOf<String>()

    init {
        seed["tables"]?.jsonObject?.forEach { (name, rows) -> tables[name] = rows.jsonArray.map { it.jsonObject }.toMutableList() }
        seed["users"]?.jsonArray?.forEach {
            val u = it.jsonObject
            users += StandInUser(u.str("id")!!, u.str("email")!!, u.str("password")!!, true, u.str("created_at") ?: now())
        }
    }

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        this.port = server.address.port
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return server
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes().decodeToString()
            val path = exchange.requestURI.rawPath
            val query = parseQuery(exchange.requestURI.rawQuery)
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) {
                when {
                    path.startsWith("/auth/v1/") -> auth(exchange.requestMethod, path.removePrefix("/auth/v1/"), query, body, bearer)
                    path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), body, accessTokens[bearer])
                    path.startsWith("/rest/v1/") -> rest(exchange, path.removePrefix("/rest/v1/"), query, body)
                    else -> Reply(404, """{"message":"not found"}""")
                }
            }
        } catch (e: ApiError) {
            Reply(e.status, e.body.toString())
        } catch (e: Exception) {
            Reply(500, buildJsonObject { put("message", e.toString()) }.toString())
        }
        val bytes = reply.body?.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    // --- Auth ---

    private fun authError(status: Int, code: String, msg: String) =
        ApiError(status, buildJsonObject { put("code", status); put("error_code", code); put("msg", msg) })

    private fun auth(method: String, path: String, query: Map<String, List<String>>, body: String, bearer: String?): Reply {
        val input = if (body.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(body).jsonObject
        return when ("$method $path") {
            "POST signup" -> {
                val email = input.str("email")!!.trim().lowercase()
                val password = input.str("password").orEmpty()
                if (users.any { it.email == email }) throw authError(422, "user_already_exists", "User already registered")
                if (password.length < 6) throw authError(422, "weak_password", "Password should be at least 6 characters.")
                val user = StandInUser(UUID.randomUUID().toString(), email, password, false, now())
                users += user
                val token = UUID.randomUUID().toString()
                confirmations[token] = user.id
                mail("Confirm $email: http://127.0.0.1:$port/auth/v1/verify?token=$token&type=signup")
                Reply(200, userJson(user).toString())
            }
            "GET verify" -> {
                val userId = confirmations.remove(query.first("token")) ?: throw authError(403, "otp_expired", "Email link is invalid or has expired")
                users.first { it.id == userId }.confirmed = true
                Reply(200, "Email confirmed. You can sign in now.", "text/plain")
            }
            "POST token" -> when (query.first("grant_type")) {
                "password" -> {
                    val user = users.firstOrNull { it.email == input.str("email")?.trim()?.lowercase() && it.password == input.str("password") }
                        ?: throw authError(400, "invalid_credentials", "Invalid login credentials")
                    if (!user.confirmed) throw authError(400, "email_not_confirmed", "Email not confirmed")
                    user.lastSignInAt = now()
                    Reply(200, session(user).toString())
                }
                "refresh_token" -> {
                    val userId = refreshTokens.remove(input.str("refresh_token"))
                        ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                    Reply(200, session(users.first { it.id == userId }).toString())
                }
                "pkce" -> {
                    val (userId, challenge) = authCodes.remove(input.str("auth_code"))
                        ?: throw authError(404, "flow_state_not_found", "invalid flow state, no valid flow state found")
                    val verifier = input.str("code_verifier").orEmpty()
                    val digest = MessageDigest.getInstance("SHA-256").digest(verifier.encodeToByteArray())
                    if (challenge != null && Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != challenge) {
                        throw authError(400, "bad_code_verifier", "code challenge does not match previously saved code verifier")
                    }
                    val user = users.first { it.id == userId }
                    user.lastSignInAt = now()
                    Reply(200, session(user).toString())
                }
                else -> throw authError(400, "validation_failed", "Unsupported grant type")
            }
            "POST recover" -> {
                val user = users.firstOrNull { it.email == input.str("email")?.trim()?.lowercase() }
                if (user != null) {
                    val code = UUID.randomUUID().toString()
                    authCodes[code] = user.id to input.str("code_challenge")
                    val redirect = query.first("redirect_to") ?: "http://127.0.0.1:$port/"
                    mail("Reset password of ${user.email}: $redirect${if ('?' in redirect) '&' else '?'}code=$code")
                }
                Reply(200, "{}")
            }
            "GET user" -> Reply(200, userJson(currentUser(bearer)).toString())
            "PUT user" -> {
                val user = currentUser(bearer)
                input.str("password")?.let {
                    if (it.length < 6) throw authError(422, "weak_password", "Password should be at least 6 characters.")
                    user.password = it
                }
                // The e-mail changes at once with no confirmation link, unlike Supabase Auth,
                // which by default mails a confirmation and keeps the old address until the link
                // is followed.
                input.str("email")?.let { user.email = it.trim().lowercase() }
                Reply(200, userJson(user).toString())
            }
            "POST logout" -> {
                val userId = accessTokens[bearer] ?: throw authError(401, "bad_jwt", "invalid JWT")
                // Any scope but "local", "others" included, ends every session of the user here;
                // Supabase Auth with scope "others" keeps the calling session.
                if (query.first("scope") == "local") {
                    accessTokens.remove(bearer)
                } else {
                    accessTokens.values.removeAll { it == userId }
                    refreshTokens.values.removeAll { it == userId }
                }
                Reply(204, null)
            }
            else -> throw authError(404, "not_found", "Unknown auth endpoint $method $path")
        }
    }

    private fun currentUser(bearer: String?): StandInUser {
        val userId = accessTokens[bearer] ?: throw authError(401, "bad_jwt", "invalid JWT: unable to parse or verify signature")
        return users.firstOrNull { it.id == userId } ?: throw authError(403, "user_not_found", "User from sub claim in JWT does not exist")
    }

    private fun session(user: StandInUser): JsonObject {
        // Access tokens are random UUIDs kept in a map that never expire, although expires_in says
        // 3600; Supabase Auth issues signed JWTs that lapse after that time.
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user.id
        refreshTokens[refresh] = user.id
        return buildJsonObject {
            put("access_token", access)
            put("token_type", "bearer")
            put("expires_in", 3600)
            put("refresh_token", refresh)
            put("user", userJson(user))
        }
    }

    private fun userJson(user: StandInUser) = buildJsonObject {
        put("id", user.id)
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", user.email)
        put("created_at", user.createdAt)
        if (user.confirmed) put("email_confirmed_at", user.createdAt)
        user.lastSignInAt?.let { put("last_sign_in_at", it) }
    }

    private fun mail(line: String) {
        sentLinks += line.substringAfter(": ")
        println(line)
    }

    // --- Database functions ---

    private fun rpc(name: String, body: String, userId: String?): Reply {
        val args = if (body.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(body).jsonObject
        return when (name) {
            "add_note_to_topic" -> {
                val noteId = UUID.randomUUID().toString()
                val topicId = args.str("p_topic_id")!!
                table("topic_notes") += obj("id" to noteId, "name" to args.str("p_note_name"), "content" to args.str("p_note_content"))
                val order = table("topic_materials").filter { it.str("topic_id") == topicId }.maxOfOrNull { it.str("in_order")!!.toInt() } ?: 0
                table("topic_materials") += obj(
                    "id" to UUID.randomUUID().toString(), "topic_id" to topicId, "in_order" to order + 1,
                    "material_type" to "note", "material_id" to noteId
                )
                Reply(200, JsonPrimitive(noteId).toString())
            }
            "update_note_content" -> {
                val index = table("topic_notes").indexOfFirst { it.str("id") == args.str("p_note_id") }
                if (index < 0) throw dbError(404, "P0002", "Note not found")
                val note = table("topic_notes")[index]
                table("topic_notes")[index] = JsonObject(note + mapOf("name" to args["p_new_name"]!!, "content" to args["p_new_content"]!!))
                Reply(204, null)
            }
            "get_all_users_paginated" -> {
                val size = args.str("p_page_size_limit")!!.toInt()
                val page = args.str("p_page_number")!!.toInt()
                val rows = users.sortedBy { it.createdAt }.drop(page * size).take(size).map {
                    obj("id" to it.id, "email" to it.email, "last_sign_in_at" to it.lastSignInAt, "created_at" to it.createdAt)
                }
                Reply(200, JsonArray(rows).toString())
            }
            "delete_user_as_admin" -> {
                val target = args.str("target_user_id")
                if (users.none { it.id == target }) throw dbError(400, "P0002", "User $target not found")
                deleteUser(target!!)
                Reply(204, null)
            }
            "delete_user" -> {
                val id = userId ?: throw dbError(401, "42501", "permission denied: not signed in")
                val profiles = deleteUser(id)
                Reply(200, buildJsonArray { add(buildJsonObject { put("deleted_profile_count", profiles); put("deleted_user_count", 1) }) }.toString())
            }
            else -> throw dbError(404, "PGRST202", "Could not find the function public.$name")
        }
    }

    /** Removes the account, its sessions and every row that names it; returns the profile count. */
    private fun deleteUser(id: String): Int {
        users.removeAll { it.id == id }
        accessTokens.values.removeAll { it == id }
        refreshTokens.values.removeAll { it == id }
        val profiles = table("profiles").count { it.str("user_id") == id }
        tables.values.forEach { rows -> rows.removeAll { it.str("user_id") == id || it.str("teacher_id") == id } }
        return profiles
    }

    // --- Tables (PostgREST) ---

    private fun dbError(status: Int, code: String, message: String) =
        ApiError(status, buildJsonObject { put("code", code); put("message", message); put("details", JsonNull); put("hint", JsonNull) })

    private fun table(name: String) = tables[name] ?: throw dbError(404, "42P01", "relation \"public.$name\" does not exist")

    private fun rest(exchange: HttpExchange, name: String, query: Map<String, List<String>>, body: String): Reply {
        // Table requests never read the Authorization header, so every row can be read and
        // written; PostgREST runs each request under the role named in the JWT.
        val rows = table(name)
        val prefer = exchange.requestHeaders.getFirst("Prefer").orEmpty()
        val representation = "return=representation" in prefer
        val select = query.first("select")
        // Without return=representation a POST gets 204 and no body here, while PostgREST answers
        // an insert with 201 either way.
        fun result(list: List<JsonObject>) =
            if (representation || exchange.requestMethod == "GET") Reply(if (exchange.requestMethod == "POST") 201 else 200, JsonArray(list.map { project(name, it, select ?: "*") }).toString())
            else Reply(204, null)
        return when (exchange.requestMethod) {
            "GET" -> {
                var list = rows.filter { matches(it, query) }
                query.first("order")?.let { list = sort(list, it) }
                query.first("offset")?.let { list = list.drop(it.toInt()) }
                // Only the limit and offset query parameters page the result; Range headers and
                // Prefer count are ignored and no Content-Range header is sent, unlike PostgREST.
                query.first("limit")?.let { list = list.take(it.toInt()) }
                result(list.map { row -> embed(name, row, select ?: "*", query) })
            }
            "POST" -> {
                val input = json.parseToJsonElement(body).let { if (it is JsonArray) it.map { row -> row.jsonObject } else listOf(it.jsonObject) }
                val upsert = "resolution=merge-duplicates" in prefer
                val key = query.first("on_conflict")?.split(",") ?: keys[name] ?: listOf("id")
                val written = input.map { given ->
                    val existing = rows.indexOfFirst { row -> key.all { row[it] != null && row[it] == given[it] } }
                    if (existing >= 0) {
                        if (!upsert) throw dbError(409, "23505", "duplicate key value violates unique constraint \"${name}_pkey\"")
                        JsonObject(rows[existing] + given).also { rows[existing] = it }
                    } else {
                        withDefaults(name, given).also { rows += it }
                    }
                }
                result(written)
            }
            "PATCH" -> {
                val changes = json.parseToJsonElement(body).jsonObject
                val changed = rows.indices.filter { matches(rows[it], query) }.map { i -> JsonObject(rows[i] + changes).also { rows[i] = it } }
                result(changed)
            }
            "DELETE" -> {
                val removed = rows.filter { matches(it, query) }
                rows.removeAll(removed)
                result(removed)
            }
            else -> throw dbError(405, "PGRST000", "Unsupported method")
        }
    }

    private fun withDefaults(name: String, row: JsonObject): JsonObject {
        val filled = row.toMutableMap()
        defaults[name]?.jsonObject?.forEach { (column, value) ->
            if (filled[column] == null || filled[column] is JsonNull) filled[column] = when (value.jsonPrimitive.content) {
                "uuid()" -> JsonPrimitive(UUID.randomUUID().toString())
                "now()" -> JsonPrimitive(now())
                else -> value
            }
        }
        return JsonObject(filled)
    }

    /** Adds the embedded resources that [select] names, such as "modules(*)" or "topics(*)". */
    private fun embed(name: String, row: JsonObject, select: String, query: Map<String, List<String>>): JsonObject {
        val extra = splitTop(select).mapNotNull { item ->
            val open = item.indexOf('(')
            if (open < 0) return@mapNotNull null
            val other = item.substring(0, open).trim()
            val inner = item.substring(open + 1, item.length - 1)
            // The link is guessed from names, dropping one trailing "s" and adding "_id", where
            // PostgREST follows the foreign keys in the schema; tables named otherwise embed
            // nothing or unrelated rows.
            val foreignKey = other.removeSuffix("s") + "_id"
            val value: JsonElement = if (row.containsKey(foreignKey)) {
                // Many-to-one: this row holds the other's id.
                table(other).firstOrNull { it.str("id") == row.str(foreignKey) }?.let { project(other, it, inner) } ?: JsonNull
            } else {
                // One-to-many: the other's rows hold this row's id.
                val back = name.removeSuffix("s") + "_id"
                var related = table(other).filter { it.str(back) == row.str("id") }
                query.first("$other.order")?.let { related = sort(related, it) }
                JsonArray(related.map { project(other, it, inner) })
            }
            other to value
        }
        return JsonObject(row + extra)
    }

    /** Keeps the columns that [select] names ("*" keeps all) and the embedded resources. */
    private fun project(name: String, row: JsonObject, select: String): JsonObject {
        val items = splitTop(select)
        if ("*" in items) return row
        return JsonObject(row.filterKeys { key -> items.any { it == key || it.startsWith("$key(") } })
    }

    private fun matches(row: JsonObject, query: Map<String, List<String>>): Boolean =
        query.all { (key, values) ->
            when {
                key in setOf("select", "order", "limit", "offset", "columns", "on_conflict") || '.' in key -> true
                key == "or" || key == "and" || key == "not.or" || key == "not.and" -> values.all { logical(row, key, it) }
                else -> values.all { test(row, key, it) }
            }
        }

    private fun logical(row: JsonObject, op: String, expression: String): Boolean {
        val results = splitTop(expression.removePrefix("(").removeSuffix(")")).map { part ->
            when {
                part.startsWith("or(") || part.startsWith("and(") -> logical(row, part.substringBefore('('), part.substring(part.indexOf('(')))
                else -> test(row, part.substringBefore('.'), part.substringAfter('.'))
            }
        }
        val value = if (op.endsWith("or")) results.any { it } else results.all { it }
        return if (op.startsWith("not.")) !value else value
    }

    /** Tests one filter such as "eq.5", "in.(a,b)", "not.is.null" against the row's column. */
    private fun test(row: JsonObject, column: String, filter: String): Boolean {
        if (filter.startsWith("not.")) return !test(row, column, filter.removePrefix("not."))
        val op = filter.substringBefore('.')
        val operand = filter.substringAfter('.')
        val cell = row[column]
        val text = (cell as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
        // Only is, eq, neq, lt, lte, gt, gte and in are known; PostgREST's other operators, such
        // as like, ilike or cs, get a 400 here.
        return when (op) {
            "is" -> if (operand == "null") text == null else text == operand
            "eq" -> text != null && compare(text, operand) == 0
            "neq" -> text != null && compare(text, operand) != 0
            "lt" -> text != null && compare(text, operand) < 0
            "lte" -> text != null && compare(text, operand) <= 0
            "gt" -> text != null && compare(text, operand) > 0
            "gte" -> text != null && compare(text, operand) >= 0
            "in" -> text != null && splitTop(operand.removePrefix("(").removeSuffix(")")).any { compare(text, it.trim('"')) == 0 }
            else -> throw dbError(400, "PGRST100", "unsupported operator $op")
        }
    }

    /** Compares as instants, then as numbers, then as text. */
    private fun compare(a: String, b: String): Int {
        // Values are compared by what their text parses as, not by column type as in PostgreSQL,
        // so "10" and "9" compare as numbers even in a text column.
        runCatching { return Instant.parse(a).compareTo(Instant.parse(b)) }
        val x = a.toDoubleOrNull()
        val y = b.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
    }

    private fun sort(list: List<JsonObject>, order: String): List<JsonObject> {
        val comparator = splitTop(order).map { it.split('.') }.map { parts ->
            val column = parts[0]
            val c = Comparator<JsonObject> { r1, r2 ->
                val a = r1.str(column)
                val b = r2.str(column)
                when {
                    a == null && b == null -> 0
                    a == null -> 1
                    b == null -> -1
                    else -> compare(a, b)
                }
            }
            if (parts.getOrNull(1) == "desc") c.reversed() else c
        }.reduce { a, b -> a.then(b) }
        return list.sortedWith(comparator)
    }

    /** Splits at the commas that are not inside parentheses. */
    private fun splitTop(text: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        val current = StringBuilder()
        text.forEach { c ->
            when {
                c == ',' && depth == 0 -> { parts += current.toString().trim(); current.clear() }
                else -> {
                    if (c == '(') depth++
                    if (c == ')') depth--
                    current.append(c)
                }
            }
        }
        if (current.isNotBlank()) parts += current.toString().trim()
        return parts
    }

    private fun parseQuery(raw: String?): Map<String, List<String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }.groupBy({ it.first }, { it.second })

    private fun Map<String, List<String>>.first(key: String) = this[key]?.firstOrNull()

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
        k to when (v) {
            null -> JsonNull
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    })

    private fun now() = Clock.System.now().toString()
}
