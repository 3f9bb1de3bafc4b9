/*
 * Serializable club detail response that carries a success flag, an error message, the club, its
 * sections and its members.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode as false, null or an empty
 * list.
 */
@Serializable
data class ClubDetailDto(
    val ok: Boolean = false,
    val error: String? = null,
    val club: ClubFullDto? = null,
    val sections: List<ClubSectionDto> = emptyList(),
    val members: List<ClubMemberDto> = emptyList(),
)
