/*
 * Models a serialized vote reply.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields take their defaults; the serial name my_vote fills myVote.
 */
@Serializable
data class VoteResp(
    val ok: Boolean = false,
    val votes: Int = 0,
    @SerialName("my_vote") val myVote: Int = 0,
    val error: String? = null,
)
