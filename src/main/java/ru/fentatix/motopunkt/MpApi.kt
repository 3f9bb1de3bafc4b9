/*
 * Wraps the community server's REST API in suspend functions on one singleton. Most endpoint
 * methods build a path and an optional Map body. The private call helper turns that Map into JSON,
 * sends it through mpApiCall on the IO dispatcher, and decode turns the HTTP code and body into
 * ApiResult.Ok or ApiResult.Fail. The session token and nick live in this object and in the
 * "mp_prefs" shared preferences. Until loadSession or saveSession runs, token is null and requests
 * go out without an Authorization header. Uploads, logout and push registration use their own
 * helpers, but share the same http client, base address and json setup.
 */
package ru.fentatix.motopunkt

import android.content.Context
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Клиент API сообщества (/api/v1/…). Запросы идут через mpApiCall / mpApiCallRaw и функции
 * загрузки, всегда вне главного потока; ответы разбираются в ApiResult.
 */
object MpApi {
    /** Адрес сервера; свойство mp.api.base переназначает его (тесты, запуск под Robolectric). */
    var base: String = System.getProperty("mp.api.base") ?: "https://api.example"

    /**
     * Read by mpApiCall and the other request helpers, which add an Authorization Bearer header
     * when it is set; null means requests are sent as a guest. Only loadSession, saveSession and
     * logout change it, and each of them also writes or reads the prefs.
     */
    var token: String? = null
        private set
    /**
     * Stored and cleared together with token, but no request built here sends it.
     */
    var nick: String? = null
        private set
    /**
     * Kept in memory only, unlike token; registerPush sets it even when there is no session.
     */
    private var pushToken: String? = null

    /**
     * The single client used by every request helper, with a 15 s connect timeout and a 30 s read
     * timeout.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    /**
     * ignoreUnknownKeys lets extra server fields pass. coerceInputValues makes a null sent for a
     * non-null field with a default take that default. isLenient accepts loosely formatted JSON
     * such as unquoted strings.
     */
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }

    // ---------- сессия ----------

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("mp_prefs", Context.MODE_PRIVATE)

    /**
     * Keys that are missing in the prefs give null, which leaves the app in guest mode.
     */
    fun loadSession(ctx: Context) {
        token = prefs(ctx).getString("token", null)
        nick = prefs(ctx).getString("nick", null)
    }

    /**
     * Memory is updated at once and the prefs asynchronously through apply. A null nick is written
     * as no value, so loadSession reads it back as null.
     */
    fun saveSession(ctx: Context, t: String, n: String?) {
        token = t; nick = n
        prefs(ctx).edit().putString("token", t).putString("nick", n).apply()
    }

    /**
     * Clears only the local session; the server-side logout is the separate logoutApi.
     */
    fun logout(ctx: Context) {
        token = null; nick = null
        prefs(ctx).edit().remove("token").remove("nick").apply()
    }

    fun getPushToken(): String? = pushToken
    fun setPushToken(t: String) { pushToken = t }

    // ---------- общие ответы ----------

    @Serializable
    data class MsgResp(val ok: Boolean = false, val message: String? = null, val error: String? = null)

    @Serializable
    data class SectionsResp(val ok: Boolean = false, val items: List<SectionDto> = emptyList())

    /** Ответ загрузки фото в пост. */
    @Serializable
    data class MediaResp(val ok: Boolean = false, val url: String = "", val error: String? = null)

    /** Ответ postJson: created — объявление создано. */
    @Serializable
    data class PostResp(val ok: Boolean = false, val created: Boolean = false, val id: Int = 0, val error: String = "")

    @Serializable
    data class DmSendResp(val ok: Boolean = false, val message: DmItem = DmItem(), val error: String? = null)

    /**
     * settings maps each notification key to an int; setNotify sends its Boolean as 1 or 0 to
     * match.
     */
    @Serializable
    data class NotifSettingsResp(val ok: Boolean = false, val settings: Map<String, Int> = emptyMap(), val error: String? = null)

    // ---------- поездки ----------

    @Serializable
    data class TripItem(
        val id: Int = 0,
        val name: String = "",
        val organizer: String = "",
        @SerialName("trip_from") val tripFrom: String = "",
        @SerialName("trip_to") val tripTo: String = "",
        val open: Boolean = true,
        val members: Int = 0,
        @SerialName("my_status") val myStatus: String? = null,
    )

    /**
     * Every field has a default, so a trip object with fields left out still decodes.
     */
    @Serializable
    data class TripFull(
        val id: Int = 0,
        val name: String = "",
        val description: String = "",
        val organizer: String = "",
        @SerialName("plan_from") val planFrom: String = "",
        @SerialName("plan_to") val planTo: String = "",
        @SerialName("trip_from") val tripFrom: String = "",
        @SerialName("trip_to") val tripTo: String = "",
        val open: Boolean = true,
        @SerialName("my_status") val myStatus: String? = null,
        @SerialName("route_km") val routeKm: Double? = null,
    )

    /**
     * A member whose role is absent is treated as "rider".
     */
    @Serializable
    data class TripMember(val nick: String = "", val status: String = "", val role: String = "rider")

    @Serializable
    data class TripsResp(val ok: Boolean = false, val items: List<TripItem> = emptyList(), val error: String? = null)

    /**
     * trip is nullable, so an ok response can still carry no trip object.
     */
    @Serializable
    data class TripResp(
        val ok: Boolean = false, val trip: TripFull? = null,
        val members: List<TripMember> = emptyList(), val error: String? = null,
    )

    /**
     * Each point is a list of numbers, decoded as given without checking its length.
     */
    @Serializable
    data class RouteDto(@SerialName("dist_km") val distKm: Double = 0.0, val points: List<List<Double>> = emptyList())

    @Serializable
    data class RouteResp(val ok: Boolean = false, val route: RouteDto? = null, val error: String? = null)

    // ---------- показ местоположения ----------

    @Serializable
    data class ShareStatusResp(
        val ok: Boolean = false,
        val active: Boolean = false,
        @SerialName("expires_ts") val expiresTs: Long = 0,
        val scope: String = "",
        val clubs: List<Int> = emptyList(),
        val trips: List<Int> = emptyList(),
        val error: String? = null,
    )

    // ---------- транспорт ----------

    /** Map → JSON-объект (строки, числа, логические, списки, вложенные Map, null). */
    fun jsonBody(m: Map<String, Any?>): String = toJson(m).toString()

    /**
     * Converts values recursively. Map keys go through toString, any Iterable (Set included)
     * becomes an array, and other types fall back to their string form. Example: mapOf("clubs" to
     * listOf(3, 5), "reply_to" to null) becomes {"clubs":[3,5],"reply_to":null}.
     */
    private fun toJson(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(v.map { toJson(it) })
        else -> JsonPrimitive(v.toString())
    }

    /** Пустой или неразборчивый ответ и сетевые сбои становятся ApiResult.Fail с понятным текстом. */
    private suspend inline fun <reified T> call(method: String, path: String, body: Map<String, Any?>? = null): ApiResult<T> =
        withContext(Dispatchers.IO) {
            // Catches exceptions from building or executing the request; decode handles its own
            // parse failures.
            try {
                // A null body (for example tripJoin or shareStop) makes mpApiCall send an empty
                // body on non-GET methods.
                val (code, raw) = mpApiCall(body?.let { jsonBody(it) }, path, method)
                decode(code, raw)
            } catch (e: Exception) {
                // A failure here has no HTTP code, unlike those returned by decode.
                ApiResult.Fail("Сеть недоступна: ${e.message ?: "ошибка"}")
            }
        }

    /** Отказ сервера (код 400 и выше) — Fail с его текстом ошибки. */
    private inline fun <reified T> decode(code: Int, raw: String?): ApiResult<T> =
        if (raw.isNullOrEmpty()) ApiResult.Fail(
            if (code >= 500) "Сервер не отвечает, попробуй позже." else "Пустой ответ сервера ($code).", code)
        else if (code >= 400) ApiResult.Fail(errorText(raw) ?: "Ошибка сервера ($code).", code)
        else try { ApiResult.Ok(json.decodeFromString<T>(raw)) }
        catch (_: Exception) { ApiResult.Fail("Не удалось разобрать ответ сервера ($code).", code) }

    /**
     * Takes the "error" field of a JSON object body as text. A body that is not an object, has no
     * such field or fails to parse gives null, and decode then falls back to "Ошибка сервера
     * (code)". Example: a 403 with {"error":"нет доступа"} becomes Fail("нет доступа", 403).
     */
    private fun errorText(raw: String): String? =
        try { (json.parseToJsonElement(raw) as? JsonObject)?.get("error")?.let { (it as? JsonPrimitive)?.content } }
        catch (_: Exception) { null }

    /**
     * URL-encodes slugs, channels and sections before they go into a path or query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ---------- вход, профиль, пуши ----------

    suspend fun login(login: String, password: String): ApiResult<LoginResp> =
        call("POST", "/api/v1/auth/login", mapOf("login" to login, "password" to password))

    /** Серверный выход; ответ не важен, поэтому через mpApiCallRaw и без гейта гостя. */
    suspend fun logoutApi() {
        // Any exception is swallowed and the response is dropped. mpApiCallRaw never calls
        // GuestGate, so a 401 here shows no sign-in prompt.
        withContext(Dispatchers.IO) {
            try { mpApiCallRaw("{}", "/api/v1/auth/logout", "POST") } catch (_: Exception) { null }
        }
    }

    suspend fun me(): ApiResult<MeResp> = call("GET", "/api/v1/me")

    suspend fun saveProfile(realName: String, city: String, signature: String): ApiResult<MsgResp> =
        call("POST", "/api/v1/me/profile", mapOf("real_name" to realName, "city" to city, "signature" to signature))

    /**
     * Sent as multipart through its own helper, which already turns errors into Fail, so this adds
     * no try block.
     */
    suspend fun uploadAvatar(bytes: ByteArray, filename: String): ApiResult<MsgResp> =
        withContext(Dispatchers.IO) { mpApiUploadAvatar(filename, bytes) }

    /**
     * The token is stored before the session check, so a guest's token is still kept.
     */
    suspend fun registerPush(t: String) {
        setPushToken(t)
        if (token == null) return
        // mpApiRegisterPushDiag never throws; the outcome goes only to the log, as "HTTP code:
        // body" or "СЕТЬ: message".
        val res = withContext(Dispatchers.IO) { mpApiRegisterPushDiag(t) }
        Log.i("MpPush", "register: $res")
    }

    suspend fun notifySettings(): ApiResult<NotifSettingsResp> = call("GET", "/api/v1/me/notify")

    /**
     * The Boolean is sent as the integer 1 or 0, not as a JSON boolean.
     */
    suspend fun setNotify(key: String, value: Boolean): ApiResult<NotifSettingsResp> =
        call("POST", "/api/v1/me/notify", mapOf("key" to key, "value" to if (value) 1 else 0))

    // ---------- форум ----------

    suspend fun sections(): ApiResult<SectionsResp> = call("GET", "/api/v1/sections")

    /**
     * Example: section "общий" becomes "?section=" followed by the encoded form of "общий", which
     * is passed to topicsRaw.
     */
    suspend fun topics(section: String): ApiResult<TopicsResp> = topicsRaw("?section=" + enc(section))

    /** qs — готовая строка запроса, начиная с «?». */
    suspend fun topicsRaw(qs: String): ApiResult<TopicsResp> = call("GET", "/api/v1/topics$qs")

    /** Страница темы: посты начиная с offset. */
    suspend fun topic(id: Int, offset: Int = 0): ApiResult<TopicResp> = call("GET", "/api/v1/topics/$id?offset=$offset")

    suspend fun newTopic(section: String, title: String, body: String): ApiResult<IdResp> =
        call("POST", "/api/v1/topics", mapOf("section" to section, "title" to title, "body" to body))

    /**
     * A null replyTo is sent as JSON null, not left out.
     */
    suspend fun reply(topicId: Int, body: String, replyTo: Int?): ApiResult<IdResp> =
        call("POST", "/api/v1/topics/$topicId/reply", mapOf("body" to body, "reply_to" to replyTo))

    /** kind — "topic" или "post". */
    suspend fun vote(kind: String, id: Int, value: Int): ApiResult<VoteResp> =
        call("POST", "/api/v1/vote", mapOf("kind" to kind, "id" to id, "value" to value))

    /** Произвольный POST /api/v1/<path> с JSON из map (объявление барахолки). */
    suspend fun postJson(path: String, body: Map<String, Any>): ApiResult<PostResp> = call("POST", "/api/v1/$path", body)

    /**
     * Unlike the multipart avatar and chat uploads, the bytes travel as NO_WRAP base64 inside
     * JSON, which is about 4/3 of the file size (3 MB becomes about 4 MB of text).
     */
    suspend fun uploadMedia(bytes: ByteArray, filename: String): ApiResult<MediaResp> =
        call("POST", "/api/v1/media", mapOf("filename" to filename, "data" to Base64.encodeToString(bytes, Base64.NO_WRAP)))

    // ---------- клубы ----------

    suspend fun clubs(): ApiResult<ClubsResp> = call("GET", "/api/v1/clubs")

    /**
     * The slug is encoded because it becomes a path segment.
     */
    suspend fun clubDetail(slug: String): ApiResult<ClubDetailDto> = call("GET", "/api/v1/clubs/${enc(slug)}")

    /**
     * A null message is sent as JSON null.
     */
    suspend fun clubJoin(slug: String, message: String?): ApiResult<ClubJoinDto> =
        call("POST", "/api/v1/clubs/${enc(slug)}/join", mapOf("message" to message))

    // ---------- уведомления и ЛС ----------

    suspend fun notifications(): ApiResult<NotifResp> = call("GET", "/api/v1/notifications")

    suspend fun dmList(): ApiResult<DmListResp> = call("GET", "/api/v1/dm")

    /** Сообщения беседы после after (0 — с начала). */
    suspend fun dmThread(partnerId: Int, after: Int): ApiResult<DmThreadResp> = call("GET", "/api/v1/dm/$partnerId?after=$after")

    /**
     * The sent message comes back as DmSendResp.message, which defaults to an empty DmItem if the
     * server leaves it out.
     */
    suspend fun dmSend(partnerId: Int, body: String): ApiResult<DmSendResp> =
        call("POST", "/api/v1/dm/$partnerId", mapOf("body" to body))

    // ---------- чат ----------

    suspend fun chatHistory(channel: String, after: Int = 0): ApiResult<ChatHistResp> =
        call("GET", "/api/v1/chat/${enc(channel)}?after=$after")

    /**
     * file is the result of an earlier uploadChat. Without it, "file", "ftype" and "fname" are all
     * sent as JSON null.
     */
    suspend fun chatSend(channel: String, body: String, replyTo: Int? = null, file: ChatUpResp? = null): ApiResult<ChatSendResp> =
        call("POST", "/api/v1/chat/${enc(channel)}", mapOf("body" to body, "reply_to" to replyTo,
            "file" to file?.file, "ftype" to file?.ftype, "fname" to file?.fname))

    suspend fun chatReact(msgId: Int, emoji: String): ApiResult<MsgResp> =
        call("POST", "/api/v1/chat/react", mapOf("id" to msgId, "emoji" to emoji))

    suspend fun chatMembers(channel: String): ApiResult<ChatMembersResp> = call("GET", "/api/v1/chat/${enc(channel)}/members")

    /**
     * Uses the multipart helper instead of call, for the same reason as uploadAvatar.
     */
    suspend fun uploadChat(bytes: ByteArray, filename: String): ApiResult<ChatUpResp> =
        withContext(Dispatchers.IO) { mpApiUploadChat(filename, bytes) }

    // ---------- поездки ----------

    suspend fun trips(): ApiResult<TripsResp> = call("GET", "/api/v1/trips")

    suspend fun trip(id: Int): ApiResult<TripResp> = call("GET", "/api/v1/trips/$id")

    /**
     * open goes out as a JSON boolean; the date strings are passed through without any check.
     */
    suspend fun tripCreate(
        name: String, description: String, planFrom: String, planTo: String,
        tripFrom: String, tripTo: String, open: Boolean,
    ): ApiResult<IdResp> = call("POST", "/api/v1/trips", mapOf("name" to name, "description" to description,
        "plan_from" to planFrom, "plan_to" to planTo, "trip_from" to tripFrom, "trip_to" to tripTo, "open" to open))

    /**
     * POST without a body: mpApiCall sends an empty body with no media type.
     */
    suspend fun tripJoin(id: Int): ApiResult<MsgResp> = call("POST", "/api/v1/trips/$id/join")

    suspend fun tripLeave(id: Int): ApiResult<MsgResp> = call("POST", "/api/v1/trips/$id/leave")

    suspend fun tripInvite(id: Int, nick: String): ApiResult<MsgResp> =
        call("POST", "/api/v1/trips/$id/invite", mapOf("nick" to nick))

    /**
     * accept is sent as a JSON boolean, unlike setNotify's 1/0.
     */
    suspend fun tripAnswer(id: Int, accept: Boolean): ApiResult<MsgResp> =
        call("POST", "/api/v1/trips/$id/answer", mapOf("accept" to accept))

    /**
     * The avoid flags go out as JSON booleans, and profile is passed through as given.
     */
    suspend fun tripRoute(
        id: Int, avoidHighways: Boolean, avoidTolls: Boolean, avoidFerries: Boolean, avoidTracks: Boolean, profile: String,
    ): ApiResult<RouteResp> = call("POST", "/api/v1/trips/$id/route", mapOf(
        "avoid_highways" to avoidHighways, "avoid_tolls" to avoidTolls, "avoid_ferries" to avoidFerries,
        "avoid_tracks" to avoidTracks, "profile" to profile))

    // ---------- показ местоположения ----------

    suspend fun shareStatus(): ApiResult<ShareStatusResp> = call("GET", "/api/v1/share/status")

    /**
     * The sets are turned into lists, so club and trip ids go out as JSON arrays, with order taken
     * from set iteration.
     */
    suspend fun shareStart(hours: Int, clubIds: Set<Int>, tripIds: Set<Int>): ApiResult<ShareStatusResp> =
        call("POST", "/api/v1/share/start", mapOf("hours" to hours, "clubs" to clubIds.toList(), "trips" to tripIds.toList()))

    suspend fun sharePoint(lat: Double, lon: Double, heading: Int): ApiResult<MsgResp> =
        call("POST", "/api/v1/share/point", mapOf("lat" to lat, "lon" to lon, "heading" to heading))

    /**
     * Sent without a body, like tripJoin.
     */
    suspend fun shareStop(): ApiResult<MsgResp> = call("POST", "/api/v1/share/stop")

    /** Страница карты (WebView грузит её с заголовком Authorization). */
    fun mapUrl(): String = "$base/map"
}
