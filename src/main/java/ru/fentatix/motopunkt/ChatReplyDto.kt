/*
 * Serializable reply reference; absent keys decode to defaults, with kind becoming "reply".
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class ChatReplyDto(
    val id: Int = 0,
    val nick: String = "",
    val frag: String = "",
    val gone: Boolean = false,
    val kind: String = "reply"
)
