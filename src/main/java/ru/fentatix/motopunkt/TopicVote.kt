/*
 * Sends a +1 vote for a topic and stores the returned vote total and the user's own vote, or
 * stores the error text.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState

suspend fun topicVote(topicId: Int, n: MutableState<Int>, v: MutableState<Int>, err: MutableState<String?>) {
    when (val result = MpApi.vote("topic", topicId, +1)) {
        is ApiResult.Ok -> {
            // If the request succeeds but ok is false, the counters stay unchanged and only err is
            // set.
            if (result.data.ok) {
                n.value = result.data.votes
                v.value = result.data.myVote
            } else {
                err.value = result.data.error
            }
        }
        is ApiResult.Fail -> err.value = result.message
    }
}
