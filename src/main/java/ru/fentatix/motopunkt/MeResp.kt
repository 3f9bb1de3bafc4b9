/*
 * Decoded profile reply; a missing user, unread or error field decodes to null.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class MeResp(
    val ok: Boolean = false,
    val user: MeUser? = null, val unread: MeUnread? = null,
    val error: String? = null
)
