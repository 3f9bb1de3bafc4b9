/*
 * Serializable direct-message thread reply; keys missing from the JSON fall back to ok=false, no
 * partner and no items.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class DmThreadResp(
    val ok: Boolean = false,
    val partner: DmPartner? = null,
    val items: List<DmItem> = emptyList(),
    val error: String? = null
)
