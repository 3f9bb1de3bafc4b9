/*
 * Fetches topics for the section's slug and stores the result, whether success or failure, in
 * state.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState

suspend fun loadTopics(
    section: SectionDto,
    state: MutableState<ApiResult<TopicsResp>?>,
) {
    state.value = MpApi.topics(section.slug)
}
