/*
 * Submits a new topic in the given section with trimmed title and body, and clears busy whether
 * the call succeeds or fails.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState

suspend fun newTopicDialogSubmit(
    section: SectionDto,
    onCreated: () -> Unit,
    title: MutableState<String>,
    body: MutableState<String>,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
) {
    when (val r = MpApi.newTopic(section.slug, title.value.trim(), body.value.trim())) {
        is ApiResult.Ok -> {
            busy.value = false
            // A non-ok reply shows the server's error, or a generic fallback when it gives none.
            if (r.data.ok) onCreated()
            else err.value = r.data.error ?: "Ошибка."
        }
        is ApiResult.Fail -> {
            busy.value = false
            err.value = r.message
        }
    }
}
