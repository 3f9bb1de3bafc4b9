/*
 * Serializable pair of defaulted strings: t is "text" and x is empty unless decoded input supplies
 * them.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class BBText(
    val t: String = "text",
    val x: String = ""
)
