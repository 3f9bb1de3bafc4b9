/*
 * Decoded notification response: success flag, unread count and item list, all defaulted.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class NotifResp(
    val ok: Boolean = false,
    val unread: Int = 0,
    val items: List<NotifItem> = emptyList()
)
