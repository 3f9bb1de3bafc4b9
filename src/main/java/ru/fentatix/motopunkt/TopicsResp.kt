/*
 * Models a JSON reply listing topics; absent keys decode as false and empty.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class TopicsResp(val ok: Boolean = false, val items: List<TopicDto> = emptyList())
