/*
 * Uploads avatar image bytes as a multipart form and maps the reply to ApiResult, so that empty
 * bodies, unparseable JSON and thrown exceptions all become Fail with a Russian message.
 */
package ru.fentatix.motopunkt

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /api/v1/me/avatar (multipart: avatar). Returns ApiResult<MsgResp>;
 *  failures come back as ApiResult.Fail. */
internal suspend fun mpApiUploadAvatar(filename: String, bytes: ByteArray): ApiResult<MpApi.MsgResp> = try {
    // The type comes from the extension, ignoring case, so photo.webp falls through to image/jpeg.
    val mime = when {
        filename.endsWith(".png", true) -> "image/png"
        filename.endsWith(".gif", true) -> "image/gif"
        else -> "image/jpeg"
    }
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("avatar", filename, bytes.toRequestBody(mime.toMediaType())).build()
    val req = Request.Builder().url(MpApi.base + "/api/v1/me/avatar").post(body).apply {
        MpApi.token?.let { header("Authorization", "Bearer $it") }
    }.build()
    MpApi.http.newCall(req).execute().use { r ->
        val raw = r.body?.string()
        // An empty or missing body fails even on 2xx; codes from 500 up get the retry-later text,
        // while 404 gets the empty-reply text with its code.
        if (raw.isNullOrEmpty()) {
            ApiResult.Fail(
                if (r.code >= 500) "Сервер не отвечает, попробуй позже."
                else "Пустой ответ сервера (${r.code}).",
                r.code,
            )
        } else {
            try { ApiResult.Ok(MpApi.json.decodeFromString(MpApi.MsgResp.serializer(), raw)) }
            catch (_: Exception) {
                ApiResult.Fail("Не удалось разобрать ответ сервера (${r.code}).", r.code)
            }
        }
    }
} catch (e: Exception) {
    // Network errors carry no status code.
    ApiResult.Fail("Сеть недоступна: ${e.message ?: "ошибка"}")
}
