/*
 * Compose state flag that GuestGateHost and GuestNotice set to open the QR login overlay.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Флаг показа оверлея логина. */
object LoginOverlay {
    var show by mutableStateOf(false)
}
