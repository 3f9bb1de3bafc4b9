/*
 * Models the JSON reply for one topic together with its posts.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let replies that omit keys still decode, and the JSON key posts_left maps to postsLeft.
 */
@Serializable
data class TopicResp(
    val ok: Boolean = false, val topic: TopicFullDto? = null,
    val posts: List<PostDto> = emptyList(), val total: Int = 0,
    @SerialName("posts_left") val postsLeft: Int = 0, val error: String? = null
)
