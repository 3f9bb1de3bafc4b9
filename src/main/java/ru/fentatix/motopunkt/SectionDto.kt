package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

/**
 * Раздел форума. Клубный раздел собирается из ClubSectionDto с descr = null.
 */
@Serializable
data class SectionDto(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val descr: String? = null,
    val counter: Int = 0,
)
