/*
 * Holds one serializable list entry per partner, with its unread count and latest body.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

/**
 * Property names are used directly as the JSON keys, and absent keys fall back to the defaults.
 */
@Serializable
data class DmListItem(
    val partner_id: Int = 0,
    val nick: String = "",
    val avatar: String = "",
    val unread: Int = 0,
    val last_body: String = "",
    val last_ts: Long = 0,
)
