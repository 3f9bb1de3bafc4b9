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
    private val itemsDelegate: MutableState<List<ChatMsgDto>>,
    private val listState: LazyListState,
    private val replyToDelegate: MutableState<ChatMsgDto?>,
    private val atClosedDelegate: MutableState<Boolean>,
    private val meNickDelegate: MutableState<String>,
    private val tvDelegate: MutableState<TextFieldValue>,
    private val errDelegate: MutableState<String?>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        Unit.let {
            val m = items[index]
            // Created once per item slot with no keys, so the delegates captured at first
            // composition stay in use even if this object is rebuilt with other ones.
            val onReply = remember {
                ReplyMentionHandler(replyToDelegate, atClosedDelegate, meNickDelegate, tvDelegate)
            }
            // Rebuilt only when itemsDelegate changes; a new errDelegate alone is not picked up.
            val onScrollTo = remember(itemsDelegate) {
                ReactionToggle(itemsDelegate, errDelegate)
            }
            val onOpenUrl = remember(itemsDelegate, listState) {
                ScrollToMessage(itemsDelegate, listState)
            }
            ChatBubble(m, onReply, onScrollTo, onOpenUrl)
        }
    }
}
