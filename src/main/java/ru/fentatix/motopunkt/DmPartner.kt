/*
 * Serializable id, nick and avatar, each with a default, so a reply that omits any of them still
 * decodes.
 */
package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

@Serializable
data class DmPartner(val id: Int = 0, val nick: String = "", val avatar: String = "")
