/*
 * Declares one serializable record of scalar fields, an optional nested ChatReplyDto and a list of
 * ChatReactionDto.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input with missing keys to zero,
 * empty text, false, null or an empty list instead of failing.
 */
@Serializable
data class ChatMsgDto(
    val id: Int = 0,
    val nick: String = "",
    val avatar: String = "",
    val body: String? = null,
    val file: String = "",
    val ftype: String = "",
    val fname: String = "",
    val ts: Long = 0,
    val mine: Boolean = false,
    val deleted: Boolean = false,
    val by: String? = null,
    val uid: Int = 0,
    val reply: ChatReplyDto? = null,
    val reactions: List<ChatReactionDto> = emptyList(),
)
