/*
 * Pairs a title string with a vector icon, compared by value as a data class.
 */
package ru.fentatix.motopunkt

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(
    val title: String,
    val icon: ImageVector
)
