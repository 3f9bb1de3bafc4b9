/*
 * Sends a chat message with an optional reply id and updates the shared UI state from the result.
 * Success clears the error and the reply target. A not-ok result or a failed call shows the error
 * and puts the body back into the input.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal suspend fun sendChatMessage(
    channel: String,
    body: String,
    rt: ChatMsgDto?,
    err: MutableState<String?>,
    replyTo: MutableState<ChatMsgDto?>,
    tv: MutableState<TextFieldValue>,
    sending: MutableState<Boolean>,
) {
    // A null rt sends no reply id; the replyTo state is only cleared here.
    when (val r = MpApi.chatSend(channel, body, replyTo = rt?.id)) {
      is ApiResult.Ok -> if (r.data.ok) {
        err.value = null
        replyTo.value = null
      } else {
        err.value = r.data.error
        tv.value = TextFieldValue(body)
      }
      is ApiResult.Fail -> {
        err.value = r.message
        tv.value = TextFieldValue(body)
      }
    }
    // Reset after each of the three outcomes once the call returns.
    sending.value = false
}
