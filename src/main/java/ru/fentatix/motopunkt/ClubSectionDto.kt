/*
 * Serializable club section record; any field missing from the input decodes to its zero or empty
 * default.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class ClubSectionDto(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val counter: Int = 0
)
