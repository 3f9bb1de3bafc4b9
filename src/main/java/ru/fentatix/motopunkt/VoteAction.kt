/*
 * Sends a +1 post vote and writes the reply into votes and localVote, or into err on failure.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VoteAction(
    private val post: PostDto,
    private val votes: MutableState<Int>,
    private val localVote: MutableState<Int>,
    private val err: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Each call starts a new Main-dispatcher coroutine, so the state writes happen on the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            when (val r = MpApi.vote("post", post.id, +1)) {
                is ApiResult.Ok -> {
                    // An Ok result with ok false sets only err.
                    if (r.data.ok) {
                        votes.value = r.data.votes
                        localVote.value = r.data.myVote
                    } else err.value = r.data.error
                }
                is ApiResult.Fail -> err.value = r.message
            }
        }
    }
}
