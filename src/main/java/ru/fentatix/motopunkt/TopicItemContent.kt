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

/**
 * One instance serves every row; all rows share these same state holders, so reply, quote and
 * error changes from any post apply screen-wide.
 */
class TopicItemContent(
    private val items: List<*>,
    private val guest: Boolean,
    private val replyTo: MutableState<ReplyTo?>,
    private val replyOpen: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val quote: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a PostDto; any other type makes this cast throw.
        val dto = items[index] as PostDto

        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            colors = CardDefaults.cardColors(containerColor = MpPanel),
        ) {
            TopicPostContent(
                dto = dto,
                guest = guest,
                replyTo = replyTo,
                replyOpen = replyOpen,
                err = err,
                quote = quote
            )
        }
    }
}
