/*
 * Serializable quote record; every property has a default, so decoding accepts omitted fields.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class BBQuote(val t: String = "quote", val a: String = "", val x: String = "")
