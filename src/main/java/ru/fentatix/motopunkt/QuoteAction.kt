package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState

class QuoteAction(
    private val post: PostDto,
    private val quote: MutableState<Triple<Int, String, String>?>,
    private val replyOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The triple is (post id, nick, the words of the post's text blocks). A missing author or
        // body becomes an empty string.
        quote.value = Triple(post.id, post.author?.nick ?: "",
            parseBlocks(post.body ?: "").filterIsInstance<BBBlock.Text>().joinToString("\n") { it.x })
        replyOpen.value = true
    }
}
