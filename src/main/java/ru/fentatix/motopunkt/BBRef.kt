/*
 * Serializable value whose fields all have defaults, so decoded input may omit any key; t defaults
 * to "ref".
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class BBRef(
    val t: String = "ref",
    val id: Int = 0,
    val a: String = ""
)
