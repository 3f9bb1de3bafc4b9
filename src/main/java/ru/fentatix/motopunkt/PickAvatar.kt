/*
 * Reads the picked file's bytes, uploads them as the avatar through MpApi, then refetches the
 * current user so fillFromMe can refresh the profile states. The caller's Compose states carry
 * progress and outcome: busy is raised first and lowered last, and err and msg are cleared so that
 * one of them shows this attempt's result.
 */
package ru.fentatix.motopunkt

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun pickAvatar(
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    msg: MutableState<String?>,
    realName: MutableState<String>,
    city: MutableState<String>,
    signature: MutableState<String>,
    avatar: MutableState<String>,
) {
    busy.value = true
    err.value = null
    msg.value = null
    try {
        // A null stream from the resolver becomes a null result, and use closes the stream once
        // the whole file is read into memory.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        if (bytes == null) {
            err.value = "Не удалось прочитать выбранный файл."
        } else {
            // The upload always uses the name "avatar.jpg", whatever file was picked.
            when (val up = MpApi.uploadAvatar(bytes, "avatar.jpg")) {
                is ApiResult.Fail -> err.value = up.message
                is ApiResult.Ok -> {
                    // If the refetch fails, the success message stays and the fields keep their
                    // old values.
                    msg.value = "Аватарка загружена."
                    // обновляем поля профиля из свежих данных пользователя
                    when (val me = MpApi.me()) {
                        is ApiResult.Ok -> fillFromMe(realName, city, signature, avatar, me.data.user)
                        is ApiResult.Fail -> {}
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Read or upload exceptions end here, and a null exception message is shown as
        // "неизвестно".
        err.value = "Ошибка файла: ${e.message ?: "неизвестно"}"
    }
    // Runs after success, failure and caught exceptions alike.
    busy.value = false
}
