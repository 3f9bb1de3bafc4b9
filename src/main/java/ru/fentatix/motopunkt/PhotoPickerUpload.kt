/*
 * Reads a picked image through the content resolver, rejects files over 5 MB, uploads the bytes
 * and passes the returned URL to onUrl, with every failure written to err.
 */
package ru.fentatix.motopunkt

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

suspend fun photoPickerUpload(
    ctx: Context,
    uri: Uri,
    onUrl: (String) -> Unit,
    err: MutableState<String?>,
) {
    try {
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: run { err.value = "Не удалось прочитать файл."; return }
        // 5 * 1024 * 1024 is 5,242,880 bytes, so one byte more is refused before any upload.
        if (bytes.size > 5 * 1024 * 1024) {
            err.value = "Максимум 5 МБ."
            return
        }
        val filename = uri.lastPathSegment ?: "photo.jpg"
        when (val r = MpApi.uploadMedia(bytes, filename)) {
            is ApiResult.Ok -> {
                // A reply that is ok but carries an empty url still counts as a failure.
                if (r.data.ok && r.data.url.isNotEmpty()) {
                    err.value = null
                    onUrl(r.data.url)
                } else {
                    err.value = r.data.error ?: "Ошибка загрузки."
                }
            }
            is ApiResult.Fail -> err.value = r.message
        }
    } catch (e: Exception) {
        err.value = "Фото не прочиталось: ${e.message ?: ""}"
    }
}
