package ru.fentatix.motopunkt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Состояние просмотрщика шэров. null — закрыт. */
object MpViewer {
    /**
     * Compose state, so readers of show recompose when it is set or cleared.
     */
    var show: ViewerReq? by mutableStateOf(null)
    fun close() { show = null }
}
