/*
 * Serializable response carrying an ok flag and chat member items, defaulting to false and empty
 * when absent.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class ChatMembersResp(
    val ok: Boolean = false,
    val items: List<ChatMemberDto> = emptyList()
)
