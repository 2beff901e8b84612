// Backend stand-in for tests and local runs: a small in-memory HTTP server that answers the calls the
// app makes (../shared/ENDPOINTS.md), written from the app's own DTOs, Retrofit services and the code
// that reads the answers. Not part of the app; never shipped.
//
// HOW TO ADD ROUTES:
//  - Write `object XxxRoutes : RouteModule { override fun register(r: Router) { ... } }` in your own
//    file in stubs/backend/, and list it in CORE_MODULES or FINANCE_MODULES (RouteModules.kt).
//  - r.get/post/patch/put/delete("organizations/{orgId}/suppliers/{supplierId}") { req -> ... }
//    Paths are relative to /api/v1/, `{name}` segments land in req.path("name").
//    The handler returns a JsonElement that is sent as-is with 200, or a Reply(status, body).
//    Use ok(data, message, meta) to wrap an answer in the {success, message, data, meta} envelope,
//    page(items, page, limit) for the page meta, fail(status, message) / notFound() / bad() to
//    answer an error (they throw ApiError; the router turns it into {"message", "error"}).
//  - Routes are authenticated by default (Bearer JWT -> req.user, req.session);
//    pass auth = false for the few that are not.
//  - req.org() is the organization's Store (path {orgId}/{organizationId}, else the
//    x-organization-id header); it checks that the caller is a member. Everything runs under one
//    lock (the whole server is single-threaded per request), so plain mutable collections are fine.
//  - Body helpers: req.body (JsonObject), req.str("k"), req.strOrNull, req.num("k"), req.numOrNull,
//    req.int, req.bool, req.arr("k"); query: req.q("k"), req.qInt("page", 1).
//  - The store lives in Store.kt: class Store (one per organization) with branches, products
//    (stock per branch: product.stock[branchId]), customers (due), sales, accounts (chart seeded by
//    seedAccounts), journal; postJournal(...) records a balanced entry; store.account(Acc.CASH) finds
//    a system account by code. Keep your own records in your own classes and put them in
//    store.ext (see Store.ext<T>(key) { init }), or add fields to Store in a one-line edit.
//    store.reverseJournal(entry, reason, userId) posts the swapped entry; store.balanceOf(account,
//    upTo, branchId) sums posted lines; store.paymentAccount(method) maps CASH/BANK/MOBILE... to an
//    account. Journal referenceType values used by the core routes: SALE, SALE_RETURN, SALE_CANCEL,
//    STOCK_ADJUSTMENT (stock-in/out/adjust at cost). Sale.dueAmount is what is unpaid on a sale;
//    customer.due is the customer's running due (a payment received should lower both).
//  - Notifications: db.notify(store, type, title, message, entityType, entityId).
//  - Time/ids: nowIso(), todayIso(), parseInstant(s), endOfDay(s), store.newId(), store.next("seq").
//  - Build check: mvn -B -o -q -Dbuild.dir=/tmp/build-NAME test-compile (stubs/ is a test source root).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** One piece of the stand-in's API; registers its routes on the router. */
interface RouteModule {
    fun register(r: Router)
}

/** An error answer: HTTP status with {"message": ..., "error": ...}. */
class ApiError(val status: Int, override val message: String, val error: String = reasonOf(status)) :
    RuntimeException(message)

/** A handler's answer with a status other than 200. */
class Reply(val status: Int, val body: JsonElement?)

fun reasonOf(status: Int): String = when (status) {
    400 -> "Bad Request"
    401 -> "Unauthorized"
    403 -> "Forbidden"
    404 -> "Not Found"
    409 -> "Conflict"
    422 -> "Unprocessable Entity"
    else -> "Error"
}

fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)
fun bad(message: String): Nothing = fail(400, message)
fun notFound(what: String = "Resource"): Nothing = fail(404, "$what not found")

class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: (Req) -> Any?)

class Router {
    internal val routes = mutableListOf<Route>()

    fun add(method: String, path: String, auth: Boolean = true, handler: (Req) -> Any?) {
        routes += Route(method, path.trim('/').split('/'), auth, handler)
    }

    fun get(path: String, auth: Boolean = true, handler: (Req) -> Any?) = add("GET", path, auth, handler)
    fun post(path: String, auth: Boolean = true, handler: (Req) -> Any?) = add("POST", path, auth, handler)
    fun patch(path: String, auth: Boolean = true, handler: (Req) -> Any?) = add("PATCH", path, auth, handler)
    fun put(path: String, auth: Boolean = true, handler: (Req) -> Any?) = add("PUT", path, auth, handler)
    fun delete(path: String, auth: Boolean = true, handler: (Req) -> Any?) = add("DELETE", path, auth, handler)

    /** Finds the route for method and path segments; literal segments win over `{param}` ones. */
    fun match(method: String, segs: List<String>): Pair<Route, Map<String, String>>? {
        var best: Pair<Route, Map<String, String>>? = null
        var bestLiterals = -1
        var pathMatched = false
        for (route in routes) {
            if (route.parts.size != segs.size) continue
            val params = HashMap<String, String>()
            var literals = 0
            var ok = true
            for (i in segs.indices) {
                val p = route.parts[i]
                if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = segs[i]
                else if (p == segs[i]) literals++
                else { ok = false; break }
            }
            if (!ok) continue
            pathMatched = true
            if (route.method != method) continue
            if (literals > bestLiterals) { best = route to params; bestLiterals = literals }
        }
        if (best == null && pathMatched) throw ApiError(405, "Method $method not allowed", "Method Not Allowed")
        return best
    }
}

/** One request as the handlers see it. */
class Req(
    val server: StandInServer,
    val method: String,
    private val params: Map<String, String>,
    private val query: Map<String, String>,
    private val headers: Map<String, String>,
    private val rawBody: String,
) {
    val db: Db get() = server.db
    var sessionOrNull: Session? = null
    val session: Session get() = sessionOrNull ?: fail(401, "Unauthorized")
    val user: User get() = db.users[session.userId] ?: fail(401, "Unauthorized")

    internal fun headersForDispatch(): Map<String, String> = headers

    fun path(name: String): String = params[name] ?: bad("Missing path parameter $name")
    fun header(name: String): String? = headers[name.lowercase()]
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun qInt(name: String, default: Int): Int = q(name)?.toIntOrNull() ?: default
    fun qBool(name: String): Boolean? = q(name)?.toBooleanStrictOrNull()

    val bodyElement: JsonElement by lazy {
        if (rawBody.isBlank()) JsonObject(emptyMap())
        else try { Json.parseToJsonElement(rawBody) } catch (e: Exception) { bad("Malformed JSON body") }
    }
    val body: JsonObject get() = bodyElement as? JsonObject ?: bad("Expected a JSON object")

    fun strOrNull(key: String, o: JsonObject = body): String? = o.str(key)
    fun str(key: String, o: JsonObject = body): String = o.str(key)?.takeIf { it.isNotBlank() } ?: bad("$key is required")
    fun numOrNull(key: String, o: JsonObject = body): Double? = o.num(key)
    fun num(key: String, o: JsonObject = body): Double = o.num(key) ?: bad("$key must be a number")
    fun int(key: String, o: JsonObject = body): Int? = o.num(key)?.toInt()
    fun bool(key: String, o: JsonObject = body): Boolean? = o.bool(key)
    fun arr(key: String, o: JsonObject = body): List<JsonObject> =
        (o[key] as? JsonArray)?.map { it as? JsonObject ?: bad("$key must hold objects") } ?: emptyList()

    /** The organization id from the path ({orgId} or {organizationId}) or the x-organization-id header. */
    fun orgId(): String = params["orgId"] ?: params["organizationId"] ?: header("x-organization-id")
        ?: bad("x-organization-id header is required")

    /** The organization's store; the caller must be one of its members. */
    fun org(): Store {
        val store = db.orgs[orgId()] ?: notFound("Organization")
        if (store.members.none { it.userId == user.id && it.status == "ACTIVE" }) fail(403, "You are not a member of this organization")
        return store
    }
}

// ---- JSON helpers -------------------------------------------------------------------------------

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { it.booleanOrNull ?: it.contentOrNull?.toBooleanStrictOrNull() }
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** Builds a JsonObject from pairs; values may be String, Number, Boolean, null, JsonElement, Map, List. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to toJson(it.second) })

fun arr(items: Iterable<Any?>): JsonArray = JsonArray(items.map { toJson(it) })

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Double -> JsonPrimitive(round2(v))
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    is Enum<*> -> JsonPrimitive(v.name)
    else -> JsonPrimitive(v.toString())
}

fun round2(v: Double): Double = Math.round(v * 100.0) / 100.0

/** The {success, message?, data, meta?} envelope. */
fun ok(data: Any?, message: String? = null, meta: Any? = null): JsonObject {
    val m = linkedMapOf<String, JsonElement>("success" to JsonPrimitive(true))
    if (message != null) m["message"] = JsonPrimitive(message)
    m["data"] = toJson(data)
    if (meta != null) m["meta"] = toJson(meta)
    return JsonObject(m)
}

/** Page meta for a list answer. */
fun pageMeta(total: Int, page: Int, limit: Int): JsonObject {
    val l = if (limit <= 0) 1 else limit
    val pages = if (total == 0) 0 else (total + l - 1) / l
    return obj("total" to total, "page" to page, "limit" to l, "totalPages" to pages,
        "hasNext" to (page < pages), "hasPrev" to (page > 1), "hasNextPage" to (page < pages), "hasPreviousPage" to (page > 1))
}

/** One page of items (1-based page). */
fun <T> List<T>.pageOf(page: Int, limit: Int): List<T> {
    val l = if (limit <= 0) size.coerceAtLeast(1) else limit
    val from = ((page.coerceAtLeast(1) - 1) * l).coerceAtMost(size)
    return subList(from, (from + l).coerceAtMost(size))
}

/** The ok envelope of one page of [list], each item as [json] makes it, with the page meta. */
fun <T> paged(list: List<T>, page: Int, limit: Int, json: (T) -> Any?): JsonObject =
    ok(list.pageOf(page, limit).map(json), meta = pageMeta(list.size, page, limit))

// ---- the server ---------------------------------------------------------------------------------

class StandInServer(
    port: Int = 0,
    /** The latest app build the update check announces (default: the app's own build, so no update). */
    var latestVersionCode: Int = 8,
    var latestVersionName: String = "1.1.0",
) {
    /** Lifetime of access tokens; a test may shorten it to see the app's refresh path run. */
    @Volatile var accessTokenTtlSeconds: Long = 15 * 60L

    /** Builds below this are told the update is forced. */
    var minSupportedVersionCode: Int = 1
    private val requestedPort = port
    private var http: HttpServer? = null
    val db = Db()
    val router = Router()

    /** While true, every request's connection is dropped without an answer. */
    @Volatile var offline: Boolean = false

    val port: Int get() = http?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port/api/v1/"

    init {
        (CORE_MODULES + FINANCE_MODULES).forEach { it.register(router) }
    }

    /** The last OTP or reset code "sent" to that address. */
    fun otpFor(email: String): String? = synchronized(db) { db.lastCodeByEmail[email.trim().lowercase()] }

    fun start() {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 64)
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        http = s
        log("listening on $baseUrl")
    }

    fun stop() {
        http?.stop(0)
        (http?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        http = null
    }

    private fun handle(ex: HttpExchange) {
        if (offline) {
            // Drop the connection without an answer; the client sees an IOException.
            // (closing an exchange before its headers are sent closes the socket).
            log("${ex.requestMethod} ${ex.requestURI} -> dropped (offline)")
            ex.close()
            return
        }
        var status: Int
        var body: JsonElement?
        try {
            val rawPath = ex.requestURI.rawPath
            val prefix = "/api/v1/"
            if (!rawPath.startsWith(prefix)) throw ApiError(404, "Cannot ${ex.requestMethod} $rawPath")
            val segs = rawPath.removePrefix(prefix).trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val query = parseQuery(ex.requestURI.rawQuery)
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val rawBody = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val result = synchronized(db) {
                val (route, params) = router.match(ex.requestMethod.uppercase(), segs)
                    ?: throw ApiError(404, "Cannot ${ex.requestMethod} $rawPath")
                val req = Req(this, ex.requestMethod.uppercase(), params, query, headers, rawBody)
                if (route.auth) req.sessionOrNull = authenticate(headers["authorization"])
                else headers["authorization"]?.let { h -> req.sessionOrNull = runCatching { authenticate(h) }.getOrNull() }
                // An Idempotency-Key header replays the first answer to the same call.
                val idemKey = (headers["idempotency-key"] ?: headers["x-idempotency-key"])?.takeIf { it.isNotBlank() && req.method != "GET" }
                    ?.let { "${req.sessionOrNull?.userId}:${req.method}:$rawPath:$it" }
                idemKey?.let { db.idempotentReplies[it] } ?: route.handler(req).also { r ->
                    if (idemKey != null) db.idempotentReplies[idemKey] = r
                }
            }
            when (result) {
                is Reply -> { status = result.status; body = result.body }
                is JsonElement -> { status = 200; body = result }
                null, is Unit -> { status = 200; body = ok(null) }
                else -> { status = 200; body = toJson(result) }
            }
            log("${ex.requestMethod} ${ex.requestURI} -> $status")
        } catch (e: ApiError) {
            status = e.status
            body = obj("message" to e.message, "error" to e.error, "statusCode" to e.status)
            log("${ex.requestMethod} ${ex.requestURI} -> ${e.status} ${e.message}")
        } catch (e: Exception) {
            status = 500
            body = obj("message" to (e.message ?: e.toString()), "error" to "Internal Server Error", "statusCode" to 500)
            log("${ex.requestMethod} ${ex.requestURI} -> 500 $e")
            e.printStackTrace()
        }
        try {
            val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
            if (bytes != null) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes != null && bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        } catch (_: IOException) {
        } finally {
            ex.close()
        }
    }

    /** Runs another route's handler for the same caller (e.g. sync upload applying a queued payment). */
    fun dispatch(from: Req, method: String, path: String, body: JsonElement): JsonElement? {
        val (route, params) = router.match(method, path.trim('/').split('/')) ?: throw ApiError(404, "Cannot $method $path")
        val req = Req(this, method, params, emptyMap(), from.headersForDispatch(), body.toString())
        req.sessionOrNull = from.sessionOrNull
        return when (val r = route.handler(req)) {
            is Reply -> if (r.status >= 400) throw ApiError(r.status, r.body.toString()) else r.body
            is JsonElement -> r
            else -> null
        }
    }

    private fun authenticate(header: String?): Session {
        val token = header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: fail(401, "Missing bearer token")
        val claims = Jwt.verify(token) ?: fail(401, "Invalid token")
        val exp = claims.num("exp")?.toLong() ?: 0
        if (exp * 1000 < System.currentTimeMillis()) fail(401, "Token expired")
        val session = db.sessions[claims.str("sessionId")] ?: fail(401, "Session not found")
        if (session.revoked) fail(401, "Session revoked")
        if (session.userId != claims.str("sub")) fail(401, "Invalid token")
        return session
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
            else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
        }
    }

    fun log(msg: String) = println("[stand-in] $msg")
}

/** Starts the stand-in on 127.0.0.1 at args[0] (default 8080) and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    val server = StandInServer(port)
    server.start()
    Thread.currentThread().join()
}
