/*
 * Chat history result; every field has a default, so missing keys still decode.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class ChatHistResp(val ok: Boolean = false, val items: List<ChatMsgDto> = emptyList(), val error: String? = null)
