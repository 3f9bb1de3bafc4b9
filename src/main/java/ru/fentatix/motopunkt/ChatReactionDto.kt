/*
 * Serializable chat reaction; absent keys decode to an empty string, zero or false.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class ChatReactionDto(
    val emoji: String = "",
    val n: Int = 0,
    val mine: Boolean = false
)
