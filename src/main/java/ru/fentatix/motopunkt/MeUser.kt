/*
 * Describes a user profile decoded with kotlinx.serialization; every property has a default, so
 * absent keys fall back to zero, empty text or lists, null, false or the "user" role.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only realName and tripsEnabled are renamed, to real_name and trips_enabled; mod_sections matches
 * its key by its own property name.
 */
@Serializable
data class MeUser(
    val id: Int = 0,
    val nick: String = "",
    val role: String = "user",
    val status: String = "",
    val verified: Int = 0,
    val reputation: Int = 0,
    val avatar: String = "",
    val city: String? = null,
    val signature: String? = null,
    @SerialName("real_name") val realName: String = "",
    val badges: List<BadgeDto> = emptyList(),
    val clubs: List<ClubMineDto> = emptyList(),
    val mod_sections: List<String> = emptyList(),
    @SerialName("trips_enabled") val tripsEnabled: Boolean = false,
)
