/*
 * Serializable reply with a success flag, result text and optional error, all defaulted.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class ClubJoinDto(
    val ok: Boolean = false,
    val result: String = "",
    val error: String? = null,
)
