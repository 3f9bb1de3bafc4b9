/*
 * Holds a topic id, list state and the screen's mutable state, and on run passes them all to
 * topicScreenReload, suspending until it returns.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

class TopicReloadTask(
    private val topicId: Int,
    private val listState: LazyListState,
    private val state: MutableState<ApiResult<TopicResp>?>,
    private val posts: MutableState<List<PostDto>>,
    private val postsLeft: MutableState<Int>,
    private val firstLoad: MutableState<Boolean>,
) {
    /**
     * Must be called from a coroutine, because run is suspend.
     */
    suspend fun run() {
        topicScreenReload(
            topicId = topicId,
            listState = listState,
            state = state,
            posts = posts,
            postsLeft = postsLeft,
            firstLoad = firstLoad,
        )
    }
}
