/*
 * Uploads a chat attachment as multipart and decodes the reply into ChatUpResp, mapping failures
 * the way the avatar upload does.
 */
package ru.fentatix.motopunkt

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Upload a chat attachment (POST /api/v1/chat/upload, multipart field `file`).
 * Failures come back as ApiResult.Fail.
 */
internal suspend fun mpApiUploadChat(filename: String, bytes: ByteArray): ApiResult<ChatUpResp> = try {
    // Every file is sent as application/octet-stream, whatever its extension.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", filename, bytes.toRequestBody("application/octet-stream".toMediaType()))
        .build()
    val req = Request.Builder().url(MpApi.base + "/api/v1/chat/upload").post(body).apply {
        MpApi.token?.let { header("Authorization", "Bearer $it") }
    }.build()
    // Exceptions from execute or from reading the body reach the outer catch as a Fail with no
    // code.
    MpApi.http.newCall(req).execute().use { r ->
        val raw = r.body?.string()
        if (raw.isNullOrEmpty()) ApiResult.Fail(
            if (r.code >= 500) "Сервер не отвечает, попробуй позже."
            else "Пустой ответ сервера (${r.code}).", r.code)
        else try { ApiResult.Ok(MpApi.json.decodeFromString(ChatUpResp.serializer(), raw)) }
        catch (_: Exception) { ApiResult.Fail("Не удалось разобрать ответ сервера (${r.code}).", r.code) }
    }
} catch (e: Exception) { ApiResult.Fail("Сеть недоступна: ${e.message ?: "ошибка"}") }
