/*
 * Serializable upload result; missing fields decode as false, empty strings, type "file" and a
 * null error.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class ChatUpResp(
    val ok: Boolean = false,
    val file: String = "",
    val ftype: String = "file",
    val fname: String = "",
    val error: String? = null,
)
