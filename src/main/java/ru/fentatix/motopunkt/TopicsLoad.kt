package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState

suspend fun loadTopics(
    section: SectionDto,
    state: MutableState<ApiResult<TopicsResp>?>,
) {
    val result = MpApi.topics(section.slug)
    // Stores success and failure alike; the caller tells them apart by type.
    state.value = result
}
