/*
 * Holds one club's full details as kotlinx-serializable data; every property has a default, so
 * decoding succeeds when keys are absent.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent counts decode as 0 and absent flags as false, while president and myRole stay null rather
 * than empty strings.
 */
@Serializable
data class ClubFullDto(
    val slug: String = "",
    val name: String = "",
    val description: String = "",
    val motto: String = "",
    val status: String = "",
    val visibility: String = "",
    @SerialName("join_policy") val joinPolicy: String = "",
    val members: Int = 0,
    val sections: Int = 0,
    val topics: Int = 0,
    val president: String? = null,
    @SerialName("my_role") val myRole: String? = null,
    val invited: Boolean = false,
    val requested: Boolean = false,
)
