/*
 * Holds one poll option decoded by kotlinx.serialization; absent keys default to zero or empty
 * text.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class PollOptionDto(
    val id: Int = 0,
    val text: String = "",
    val ord: Int = 0,
    val votes: Int = 0,
)
