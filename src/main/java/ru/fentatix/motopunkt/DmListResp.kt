/*
 * Serializable reply holding ok, a DmListItem list and an optional error; any absent JSON field
 * decodes to its default.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class DmListResp(val ok: Boolean = false, val items: List<DmListItem> = emptyList(), val error: String? = null)
