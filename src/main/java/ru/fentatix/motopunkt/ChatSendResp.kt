/*
 * Serializable result with ok, id and error; missing fields decode as false, 0 and null.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendResp(
    val ok: Boolean = false,
    val id: Int = 0,
    val error: String? = null,
)
