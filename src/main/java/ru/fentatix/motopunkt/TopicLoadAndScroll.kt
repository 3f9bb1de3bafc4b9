/*
 * Reloads a topic through topicScreenReload, then scrolls the list to the position just past the
 * loaded posts.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun loadAndScrollTopic(
    topicId: Int,
    listState: LazyListState,
    state: MutableState<ApiResult<TopicResp>?>,
    posts: MutableState<List<PostDto>>,
    postsLeft: MutableState<Int>,
    firstLoad: MutableState<Boolean>,
) {
    topicScreenReload(topicId, listState, state, posts, postsLeft, firstLoad)

    // Jump to the end of the loaded posts
    if (posts.value.isNotEmpty()) {
        // With 20 posts this scrolls to index 20, the item after index 19, at zero offset. The
        // scroll is skipped when there are no posts.
        listState.scrollToItem(posts.value.size, 0)
    }
}
