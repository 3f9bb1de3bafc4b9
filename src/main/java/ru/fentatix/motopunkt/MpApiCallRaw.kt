/*
 * Sends a JSON body with the given HTTP method to MpApi.base plus path and returns the status with
 * the raw body.
 */
package ru.fentatix.motopunkt

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun mpApiCallRaw(body: String, path: String, method: String): Pair<Int, String?> {
    val b = body.toRequestBody("application/json; charset=utf-8".toMediaType())
    val req = Request.Builder().url(MpApi.base + path).apply {
        MpApi.token?.let { header("Authorization", "Bearer $it") }
    }.method(method, b).build()
    // use closes the response once its body is read.
    return MpApi.http.newCall(req).execute().use { it.code to it.body?.string() }
}
