/*
 * Serializable pair of defaulted strings: t is "video" and u is empty unless decoded input
 * supplies them.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class BBVideo(
    val t: String = "video",
    val u: String = ""
)
