/*
 * Renders one lazy-list row per index, either a post card on a topic page or a clickable topic
 * card in a section list, each on a full-width MpPanel card. Each class holds its list and
 * callbacks and is called with a LazyItemScope and an index. The post variant passes the shared
 * reply, quote and error states down to PostCardContent.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.fentatix.motopunkt.ui.MpPanel
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip

class TopicItemContent(
    private val items: List<*>,
    private val guest: Boolean,
    private val replyTo: MutableState<Int?>,
    private val replyOpen: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val quote: MutableState<Triple<Int, String, String>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a PostDto, because any other type makes this cast throw.
        val dto = items[index] as PostDto

        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            colors = CardDefaults.cardColors(containerColor = MpPanel),
        ) {
            // Each row receives the same MutableState instances, so all cards share one reply
            // target, one open flag, one quote and one error.
            with(PostCardContent(dto, guest, replyTo, replyOpen, err, quote)) { invoke() }
        }
    }
}


class TopicListItemContent(
    private val items: List<TopicDto>,
    private val onOpen: (TopicDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click lambda is remembered with onOpen and item as keys, so it keeps its identity
        // across recompositions until either of them changes.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 5.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = remember(onOpen, item) { { onOpen(item) } }),
            colors = CardDefaults.cardColors(containerColor = MpPanel),
        ) {
            TopicCardContent(item)
        }
    }
}
