/*
 * Holds one notification decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase fields.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotifItem(
    val id: Int = 0,
    @SerialName("topic_id") val topicId: Int? = null,
    @SerialName("club_id") val clubId: Int = 0,
    val title: String? = null,
    @SerialName("from_nick") val fromNick: String = "",
    val snippet: String = "",
    val created: String = ""
)
