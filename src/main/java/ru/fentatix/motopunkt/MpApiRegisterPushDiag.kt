/*
 * Registers a push token for an Android device and returns a one-line status string for
 * diagnostics instead of throwing.
 */
package ru.fentatix.motopunkt

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun mpApiRegisterPushDiag(t: String): String {
    return try {
        val b = MpApi.jsonBody(mapOf("push_token" to t, "platform" to "android", "project" to "release"))
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder().url(MpApi.base + "/api/v1/push/register").post(b).apply { MpApi.token?.let { header("Authorization", "Bearer $it") } }.build()
        // The reply is cut to its first 160 characters, and any exception turns into a СЕТЬ line
        // holding its message.
        MpApi.http.newCall(req).execute().use { r -> "HTTP ${r.code}: ${(r.body?.string() ?: "").take(160)}" }
    } catch (e: Exception) { "СЕТЬ: ${e.message}" }
}
