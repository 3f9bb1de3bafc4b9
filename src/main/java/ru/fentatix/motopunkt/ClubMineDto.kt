/*
 * Serializable club record with its sections; every field has a default for absent keys, and only
 * role may be null.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class ClubMineDto(
    val id: Int = 0,
    val slug: String = "",
    val name: String = "",
    val role: String? = null,
    val status: String = "",
    val terms: String = "",
    val sections: List<ClubSectionDto> = emptyList(),
)
