/*
 * Decoded reply to a login request; every field has a default, so a reply missing any key still
 * decodes.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class LoginResp(
    val ok: Boolean = false,
    val token: String? = null,
    val nick: String? = null,
    val verified: Int = 0,
    val error: String? = null
)
