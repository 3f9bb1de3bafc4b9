/*
 * Holds one serializable message record decoded with kotlinx.serialization.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys take the defaults; readTs reads key read_ts and stays null when missing.
 */
@Serializable
data class DmItem(
    val id: Int = 0,
    val mine: Boolean = false,
    val body: String = "",
    val ts: Long = 0,
    @SerialName("read_ts") val readTs: Long? = null,
)
