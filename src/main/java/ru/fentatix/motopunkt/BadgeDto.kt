/*
 * Holds a single badge's tip text, serializable through kotlinx.serialization.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class BadgeDto(val tip: String)
