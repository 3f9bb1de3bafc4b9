/*
 * Describes a serializable author record in which every field has a default, so
 * kotlinx.serialization can decode it even when keys are missing.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class AuthorDto(
    val nick: String = "",
    val initials: String? = null,
    val avatar: String = "",
    val role: String = "user",
    val verified: Int = 0,
    val reputation: Int = 0,
    val status: String = "",
    val badges: List<BadgeDto> = emptyList(),
)
