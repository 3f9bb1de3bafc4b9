/*
 * STAND-IN for the app's backend (/api/v1/…, the community server), which can't be had here.
 * A small HTTP server on 127.0.0.1 in the same JVM (JDK HttpServer): data in memory, seeded from
 * stubs/data.json; passwords and bearer tokens are checked, every answer is computed from that data
 * and what is posted is stored and read back. Routing of trips is an outside engine and is not
 * rebuilt: /trips/{id}/route answers a plain route of its own making (straight legs between the
 * trip's waypoints). The map page is a plain list with links to the app's JS bridge, not a map.
 */
package ru.fentatix.motopunkt.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

class ApiStub(seed: File = File(System.getProperty("mp.stub.data") ?: "stubs/data.json")) {
    class User(
        val id: Int, val nick: String, val password: String, var realName: String, var city: String,
        var signature: String, val reputation: Int, val verified: Int, val status: String, val tripsEnabled: Boolean,
        var avatar: String = "", val notify: MutableMap<String, Int> = mutableMapOf(), val pushTokens: MutableList<String> = mutableListOf(),
    )
    class Section(val id: Int, val slug: String, val title: String, val descr: String?)
    class Member(val nick: String, var role: String, val pastPresident: Int = 0)
    class Club(
        val id: Int, val slug: String, val name: String, val motto: String, val description: String, val status: String,
        val visibility: String, val joinPolicy: String, val members: MutableList<Member>, val sections: List<Section>,
        val requests: MutableList<String> = mutableListOf(),
    )
    class Topic(
        val id: Int, val section: String, val title: String, val author: String, val body: String, val created: String,
        val pinned: Int = 0, val city: String? = null, val price: String = "", val source: String = "",
        var image: ByteArray? = null, var views: Int = 0, val votes: MutableSet<String> = mutableSetOf(),
    )
    class Post(val id: Int, val topic: Int, val author: String, val body: String, val created: String, val parent: Int?,
               val votes: MutableSet<String> = mutableSetOf())
    class ChatMsg(
        val id: Int, val channel: String, val author: String, val body: String, val ts: Long, val replyTo: Int?,
        val file: String = "", val ftype: String = "", val fname: String = "",
        val reactions: MutableMap<String, MutableSet<String>> = linkedMapOf(),
    )
    class Dm(val id: Int, val from: String, val to: String, val body: String, val ts: Long, var readTs: Long? = null)
    class Notif(val id: Int, val to: String, val topicId: Int?, val fromNick: String, val snippet: String, val created: String)
    class Trip(
        val id: Int, val name: String, val description: String, val organizer: String, val planFrom: String,
        val planTo: String, val tripFrom: String, val tripTo: String, val open: Boolean,
        val members: MutableMap<String, String>, val waypoints: List<Pair<Double, Double>>, var routeKm: Double? = null,
    )
    class Share(var expiresTs: Long, val scope: String, val clubs: List<Int>, val trips: List<Int>,
                var lat: Double? = null, var lon: Double? = null, var heading: Int = 0)

    val users = mutableListOf<User>()
    val sections = mutableListOf<Section>()
    val clubs = mutableListOf<Club>()
    val topics = mutableListOf<Topic>()
    val posts = mutableListOf<Post>()
    val chat = mutableListOf<ChatMsg>()
    val dms = mutableListOf<Dm>()
    val notifs = mutableListOf<Notif>()
    val trips = mutableListOf<Trip>()
    val shares = mutableMapOf<String, Share>()
    val media = mutableMapOf<String, ByteArray>()
    val tokens = mutableMapOf<String, String>()
    private var nextId = 1000
    private lateinit var server: HttpServer

    init {
        val root = Json.parseToJsonElement(seed.readText()).jsonObject
        fun JsonObject.s(k: String, d: String = "") = this[k]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content ?: d
        fun JsonObject.i(k: String, d: Int = 0) = this[k]?.jsonPrimitive?.intOrNull ?: d
        fun JsonObject.arr(k: String) = this[k]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        fun section(o: JsonObject) = Section(o.i("id"), o.s("slug"), o.s("title"), o["descr"]?.jsonPrimitive?.content)
        root.arr("users").forEach { u ->
            users += User(u.i("id"), u.s("nick"), u.s("password"), u.s("real_name"), u.s("city"), u.s("signature"),
                u.i("reputation"), u.i("verified"), u.s("status"), u["trips_enabled"]?.jsonPrimitive?.booleanOrNull ?: false)
        }
        root.arr("sections").forEach { sections += section(it) }
        root.arr("clubs").forEach { c ->
            clubs += Club(c.i("id"), c.s("slug"), c.s("name"), c.s("motto"), c.s("description"), c.s("status"),
                c.s("visibility"), c.s("join_policy"), c.arr("members").map { Member(it.s("nick"), it.s("role"), it.i("past_president")) }
                    .toMutableList(), c.arr("sections").map(::section))
        }
        root.arr("topics").forEach { t ->
            topics += Topic(t.i("id"), t.s("section"), t.s("title"), t.s("author"), t.s("body"), t.s("created"), t.i("pinned"),
                t["city"]?.jsonPrimitive?.content, t.s("price"), t.s("source"))
        }
        root.arr("posts").forEach { p -> posts += Post(p.i("id"), p.i("topic"), p.s("author"), p.s("body"), p.s("created"), null) }
        root.arr("chat").forEach { m ->
            chat += ChatMsg(m.i("id"), m.s("channel"), m.s("author"), m.s("body"), m["ts"]?.jsonPrimitive?.longOrNull ?: 0,
                m["reply_to"]?.jsonPrimitive?.intOrNull,
                reactions = m.arr("reactions").associate { r ->
                    r.s("emoji") to r["nicks"]!!.jsonArray.map { it.jsonPrimitive.content }.toMutableSet()
                }.toMutableMap())
        }
        root.arr("dms").forEach { d -> dms += Dm(d.i("id"), d.s("from"), d.s("to"), d.s("body"), d["ts"]!!.jsonPrimitive.longOrNull!!) }
        root.arr("notifications").forEach { n ->
            notifs += Notif(n.i("id"), n.s("to"), n["topic_id"]?.jsonPrimitive?.intOrNull, n.s("from_nick"), n.s("snippet"), n.s("created"))
        }
        root.arr("trips").forEach { t ->
            trips += Trip(t.i("id"), t.s("name"), t.s("description"), t.s("organizer"), t.s("plan_from"), t.s("plan_to"),
                t.s("trip_from"), t.s("trip_to"), t["open"]?.jsonPrimitive?.booleanOrNull ?: true,
                t.arr("members").associate { it.s("nick") to it.s("status") }.toMutableMap(),
                t["waypoints"]?.jsonArray?.map { p -> p.jsonArray.let { it[0].jsonPrimitive.doubleOrNull!! to it[1].jsonPrimitive.doubleOrNull!! } }
                    ?: emptyList())
        }
    }

    /** Starts on a free port of 127.0.0.1 and returns the base address. */
    fun start(): String {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    fun stop() = server.stop(0)

    fun user(nick: String) = users.firstOrNull { it.nick.equals(nick, true) }

    // ---------- transport ----------

    class Req(val method: String, val path: String, val query: Map<String, String>, val raw: ByteArray,
              val contentType: String, val token: String?, val me: User?, val host: String) {
        val body: JsonObject by lazy {
            if (raw.isEmpty() || !contentType.startsWith("application/json")) JsonObject(emptyMap())
            else Json.parseToJsonElement(String(raw)).jsonObject
        }
        fun str(k: String) = body[k]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
        fun int(k: String) = body[k]?.takeIf { it !is JsonNull }?.jsonPrimitive?.intOrNull
        fun bool(k: String) = body[k]?.jsonPrimitive?.booleanOrNull ?: false
        fun dbl(k: String) = body[k]?.jsonPrimitive?.doubleOrNull
        fun ints(k: String) = body[k]?.jsonArray?.mapNotNull { it.jsonPrimitive.intOrNull } ?: emptyList()
    }

    class Resp(val code: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")

    internal class Unauthorized : Exception()

    internal fun Req.user(): User = me ?: throw Unauthorized()

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val uri = ex.requestURI
            val query = (uri.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val me = auth?.let { tokens[it] }?.let { user(it) }
            val req = Req(ex.requestMethod, URLDecoder.decode(uri.rawPath, "UTF-8"), query, ex.requestBody.readBytes(),
                ex.requestHeaders.getFirst("Content-Type") ?: "", auth, me, ex.requestHeaders.getFirst("Host") ?: "")
            try { route(req) } catch (_: Unauthorized) { json(401, obj("ok" to false, "error" to "Нужен вход.")) }
        } catch (e: Exception) {
            json(500, obj("ok" to false, "error" to (e.message ?: e.toString())))
        }
        ex.responseHeaders.add("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.code, if (resp.bytes.isEmpty()) -1 else resp.bytes.size.toLong())
        ex.responseBody.use { it.write(resp.bytes) }
    }

    internal fun json(code: Int, o: JsonElement) = Resp(code, o.toString().toByteArray())
    internal fun ok(vararg p: Pair<String, Any?>) = json(200, obj("ok" to true, *p))
    internal fun fail(error: String, code: Int = 400) = json(code, obj("ok" to false, "error" to error))

    fun obj(vararg p: Pair<String, Any?>): JsonObject = JsonObject(p.associate { it.first to el(it.second) })
    private fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
        is Iterable<*> -> JsonArray(v.map { el(it) })
        else -> JsonPrimitive(v.toString())
    }

    internal fun now() = System.currentTimeMillis() / 1000
    internal fun stamp() = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(java.util.Date())
    internal fun id() = ++nextId

    private fun route(r: Req): Resp {
        val p = r.path.trimEnd('/').split('/').drop(1)   // ["api","v1",…]
        if (p.firstOrNull() == "media" && r.method == "GET") return media[r.path]?.let { Resp(200, it, "image/jpeg") } ?: fail("нет", 404)
        if (p == listOf("map") && r.method == "GET") return mapPage(r.user())
        if (p.size < 3 || p[0] != "api" || p[1] != "v1") return fail("Нет такого адреса.", 404)
        val a = p.drop(2)
        val key = r.method + " " + a.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        return when {
            key == "POST auth/login" -> login(r)
            key == "POST auth/logout" -> { r.user(); tokens.remove(r.token); ok() }
            key == "GET me" -> me(r.user())
            key == "POST me/profile" -> r.user().let { u ->
                u.realName = r.str("real_name") ?: ""; u.city = r.str("city") ?: ""; u.signature = r.str("signature") ?: ""; ok()
            }
            key == "POST me/avatar" -> r.user().let { u ->
                val (name, bytes) = multipartFile(r) ?: return fail("Нет файла.")
                u.avatar = "/media/avatar/${u.id}-$name"; media[u.avatar] = bytes; ok("message" to "Аватар обновлён.")
            }
            key == "GET me/notify" -> ok("settings" to r.user().notify)
            key == "POST me/notify" -> r.user().let { u -> u.notify[r.str("key") ?: ""] = r.int("value") ?: 0; ok("settings" to u.notify) }
            key == "POST push/register" -> r.user().let { u ->
                val t = r.str("push_token") ?: return fail("Нет токена.")
                if (t !in u.pushTokens) u.pushTokens += t
                ok()
            }
            // Each area answers its own keys ("METHOD path" with numbers as #), or null.
            else -> forum(r, key, a) ?: talk(r, key, a) ?: clubsArea(r, key, a) ?: tripsArea(r, key, a)
                ?: shareArea(r, key, a) ?: dmArea(r, key) ?: fail("Нет такого адреса.", 404)
        }
    }

    private fun login(r: Req): Resp {
        val u = user(r.str("login") ?: "")
        if (u == null || u.password != r.str("password")) return fail("Неверный ник или пароль.", 401)
        val t = UUID.randomUUID().toString()
        tokens[t] = u.nick
        return ok("token" to t, "nick" to u.nick, "verified" to u.verified)
    }

    private fun me(u: User) = ok(
        "user" to obj(
            "id" to u.id, "nick" to u.nick, "verified" to u.verified, "reputation" to u.reputation, "status" to u.status,
            "avatar" to u.avatar, "city" to u.city, "signature" to u.signature, "real_name" to u.realName,
            "trips_enabled" to u.tripsEnabled,
            "clubs" to clubs.mapNotNull { c ->
                c.members.firstOrNull { it.nick == u.nick }?.let { m ->
                    obj("id" to c.id, "slug" to c.slug, "name" to c.name, "role" to m.role, "status" to c.status,
                        "sections" to c.sections.map { s -> obj("id" to s.id, "slug" to s.slug, "title" to s.title,
                            "counter" to topics.count { it.section == s.slug }) })
                }
            },
        ),
        "unread" to obj("notif" to notifs.count { it.to == u.nick }, "dm" to dms.count { it.to == u.nick && it.readTs == null }),
    )

    /** The first file part of a multipart/form-data body: (file name, bytes). */
    internal fun multipartFile(r: Req): Pair<String, ByteArray>? {
        val boundary = r.contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return null
        val text = String(r.raw, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            return name to data.toByteArray(Charsets.ISO_8859_1)
        }
        return null
    }
}
