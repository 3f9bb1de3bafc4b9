/*
 * Holds one club's summary, with its counts, emblem, status, president and the viewer's role, as
 * read through kotlinx.serialization.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so input that leaves out any key still decodes; my_role is the only
 * key renamed, mapped to myRole.
 */
@Serializable
data class ClubListItem(
    val id: Int = 0,
    val slug: String = "",
    val name: String = "",
    val description: String = "",
    val motto: String = "",
    val emblem: String = "",
    val status: String = "",
    val visibility: String = "",
    val members: Int = 0,
    val sections: Int = 0,
    val topics: Int = 0,
    val president: String? = null,
    @SerialName("my_role") val myRole: String? = null
)
