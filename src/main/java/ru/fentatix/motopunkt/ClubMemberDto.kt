/*
 * Serializable club member record; every field has a default, so absent keys still decode.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class ClubMemberDto(
    val nick: String = "",
    val avatar: String = "",
    val role: String = "member",
    val past_president: Int = 0,
)
