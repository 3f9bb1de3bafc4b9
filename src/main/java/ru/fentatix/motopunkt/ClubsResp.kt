/*
 * Serializable list response; a missing ok decodes as false and missing items as an empty list.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class ClubsResp(
    val ok: Boolean = false,
    val items: List<ClubListItem> = emptyList()
)
