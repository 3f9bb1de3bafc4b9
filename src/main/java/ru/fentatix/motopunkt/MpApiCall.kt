package ru.fentatix.motopunkt

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends body as JSON to path under the API host, returning the HTTP code and raw body text. A
 * stored token becomes a Bearer header; without one the request is sent unauthenticated.
 */
internal suspend fun mpApiCall(body: String?, path: String, method: String): Pair<Int, String?> {
    val media = "application/json; charset=utf-8".toMediaType()
    val b = body?.toRequestBody(media)
    val token = MpApi.token
    val builder = Request.Builder().url(MpApi.base + path).header("Accept", "application/json").apply {
        token?.let { header("Authorization", "Bearer $it") }
    }
    val req = when (method) {
        "GET" -> builder.get()
        else -> builder.method(method, b ?: ByteArray(0).toRequestBody(null))
    }.build()
    val r = MpApi.http.newCall(req).execute()
    val code = r.code
    val raw = r.body?.string()
    // A guest's non-GET call (sent without a token) rejected with 401 asks the guest to sign in;
    // /auth endpoints are left out.
    if (code == 401 && method != "GET" && !path.startsWith("/api/v1/auth") && token == null)
        GuestGate.ask()
    return code to raw
}
