/*
 * Posts a reply to a topic, optionally prefixed with a quote, then calls onSent and awaits reload
 * on success, writing any error to err.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState

suspend fun replyDialogSend(
    topicId: Int,
    quote: Triple<Int, String, String>?,
    replyTo: Int?,
    onSent: () -> Unit,
    reload: suspend () -> Unit,
    body: MutableState<String>,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
) {
    // Only the quote's second and third values go to buildReplyBody, together with the trimmed
    // body.
    val text = if (quote != null) {
        buildReplyBody(quote.second, quote.third, body.value.trim())
    } else {
        body.value.trim()
    }
    when (val r = MpApi.reply(topicId, text, replyTo)) {
        is ApiResult.Ok -> {
            busy.value = false
            if (r.data.ok) {
                onSent()
                reload()
            } else err.value = r.data.error ?: "Ошибка."
        }
        is ApiResult.Fail -> {
            busy.value = false
            err.value = r.message
        }
    }
}
