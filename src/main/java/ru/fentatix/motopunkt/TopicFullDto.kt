/*
 * Holds the full data of one topic as a kotlinx.serialization model, with snake_case JSON keys
 * such as section_title, club_id and my_vote mapped to camelCase properties.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a JSON key is absent. Nullable
 * fields such as author, price and poll default to null when absent.
 */
@Serializable
data class TopicFullDto(
    val id: Int = 0,
    val title: String = "",
    val section: String = "",
    @SerialName("section_title") val sectionTitle: String = "",
    @SerialName("club_id") val clubId: Int? = null,
    val author: AuthorDto? = null,
    val city: String? = null,
    val price: Int? = null,
    val views: Int = 0,
    val replies: Int = 0,
    val created: String? = null,
    val body: String? = null,
    val votes: Int = 0,
    @SerialName("my_vote") val myVote: Int = 0,
    val poll: PollDto? = null,
)
