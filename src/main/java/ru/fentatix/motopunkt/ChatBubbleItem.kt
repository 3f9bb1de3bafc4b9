package ru.fentatix.motopunkt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue

// Item content of the chat message list: renders one message as a bubble.
class ChatBubbleItem(
    private val items: List<ChatMsgDto>,
    private val itemsState: MutableState<List<ChatMsgDto>>,
    private val listState: LazyListState,
    private val replyTo: MutableState<ChatMsgDto?>,
    private val atClosed: MutableState<Boolean>,
    private val meNick: MutableState<String>,
    private val tv: MutableState<TextFieldValue>,
    private val err: MutableState<String?>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val m = items[index]
        // Created once per item slot with no keys, so the states captured at first
        // composition stay in use even if this object is rebuilt with other ones.
        val onReply = remember {
            ReplyMentionHandler(replyTo, atClosed, meNick, tv)
        }
        // Rebuilt only when itemsState changes; a new err alone is not picked up.
        val onReact = remember(itemsState) {
            ReactionToggle(itemsState, err)
        }
        val onJump = remember(itemsState, listState) {
            ScrollToMessage(itemsState, listState)
        }
        ChatBubble(m, onReply, onReact, onJump)
    }
}
