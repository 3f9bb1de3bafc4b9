/*
 * Holds one serializable topic or listing record, where every property has a default so that keys
 * missing from the decoded data fall back to zero, empty or null.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In cityShort, a null city yields an empty string, and a city with no comma is only trimmed and
 * returned whole.
 */
@Serializable
data class TopicDto(
    val id: Int = 0,
    val title: String = "",
    val author: String = "",
    val initials: String? = null,
    val city: String? = null,
    val price: String = "",
    val verified: Int = 0,
    val pinned: Int = 0,
    val views: Int = 0,
    val replies: Int = 0,
    val created: String? = null,
    val updated: String? = null,
    val body: String? = null,
    val counter: Int = 0,
    val unread: Int = 0,
    // барахолка: есть ли фото, категория картинки ленты и откуда объявление
    @SerialName("has_image") val hasImage: Boolean = false,
    val cat: String = "",
    val source: String = "",
) {
    /** Город без области: «Казань, Татарстан» → «Казань». */
    fun cityShort(): String = city?.substringBefore(',')?.trim() ?: ""
}
