/*
 * Serializable reply carrying an id; keys missing from the JSON give ok=false and id 0.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class IdResp(val ok: Boolean = false, val id: Int = 0, val error: String? = null)
