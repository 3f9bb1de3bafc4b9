/*
 * Sets replyTo to the post's id, then sets replyOpen to true, both in shared state.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState

class OpenReplyAction(
    private val post: PostDto,
    private val replyTo: MutableState<Int?>,
    private val replyOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        replyTo.value = post.id
        replyOpen.value = true
    }
}
