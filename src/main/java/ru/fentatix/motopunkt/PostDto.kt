package ru.fentatix.motopunkt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Пост форума.
@Serializable
data class PostDto(
    val id: Int = 0,
    @SerialName("parent_id") val parentId: Int? = null,
    val deleted: Boolean = false,
    val by: String? = null,
    val author: AuthorDto? = null,
    val body: String? = null,
    val created: String? = null,
    val ts: Long? = null,
    val mine: Boolean = false,         // это мой пост
    val votes: Int = 0,
    @SerialName("my_vote") val myVote: Int = 0
)
