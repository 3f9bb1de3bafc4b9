/*
 * Trims and length-caps the name, city and signature, saves them through MpApi.saveProfile, and
 * reports the outcome through msg or err while busy is true.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState

suspend fun saveProfileSettings(
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    msg: MutableState<String?>,
    realName: MutableState<String>,
    city: MutableState<String>,
    signature: MutableState<String>,
) {
    busy.value = true
    err.value = null
    msg.value = null
    // The caps apply only to what is sent: a 70-character name is sent as its first 60 characters,
    // and the state keeps all 70.
    val rn = realName.value.trim().take(60)
    val ct = city.value.trim().take(40)
    val sg = signature.value.trim().take(300)
    when (val r = MpApi.saveProfile(rn, ct, sg)) {
        is ApiResult.Ok -> msg.value = "Профиль сохранён."
        is ApiResult.Fail -> err.value = r.message
    }
    busy.value = false
}
