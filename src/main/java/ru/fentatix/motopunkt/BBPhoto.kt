/*
 * Serializable photo record; both properties have defaults, so decoding accepts input that omits
 * them.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class BBPhoto(val t: String = "photo", val f: String = "")
