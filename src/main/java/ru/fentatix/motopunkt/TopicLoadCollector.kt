/*
 * Collects an Int flow and, for each value of 1 or less, launches loadMore in the given scope with
 * the topic's list and post state.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class TopicLoadCollector(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val topicId: Int,
    private val loadingMore: MutableState<Boolean>,
    private val postsLeft: MutableState<Int>,
    private val posts: MutableState<List<PostDto>>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Values above 1 are dropped, so 2 does nothing while 1, 0 or a negative starts a load;
        // emit returns without waiting for it.
        if (value > 1) return
        scope.launch {
            loadMore(
                listState = listState,
                topicId = topicId,
                loadingMore = loadingMore,
                postsLeft = postsLeft,
                posts = posts,
            )
        }
    }
}
