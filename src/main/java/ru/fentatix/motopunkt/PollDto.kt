/*
 * Holds one poll and its options as decoded by kotlinx.serialization.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to defaults, which are empty, zero or null, and snake_case keys map
 * through SerialName.
 */
@Serializable
data class PollDto(
    val question: String = "",
    val closed: Int = 0,
    @SerialName("closes_at") val closesAt: Long? = null,
    @SerialName("my_vote") val myVote: Int? = null,
    val total: Int = 0,
    val options: List<PollOptionDto> = emptyList(),
)
