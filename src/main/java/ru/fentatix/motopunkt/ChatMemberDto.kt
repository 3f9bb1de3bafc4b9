/*
 * Chat member id and nick; both fall back to defaults when missing.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class ChatMemberDto(val id: Int = 0, val nick: String = "",)
