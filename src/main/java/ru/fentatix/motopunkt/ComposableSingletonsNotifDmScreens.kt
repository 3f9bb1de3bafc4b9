/*
 * Defines fixed pieces of Compose UI as shared lambda values: a send-arrow glyph, an input hint,
 * an empty-list placeholder, a mark-all-read label and a back-arrow glyph. Each value is a single
 * stored lambda that callers pass into composable slots, and none of them keeps state or needs a
 * call order.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpText

internal object ComposableSingletonsNotifDmScreens {
    /**
     * The RowScope receiver matches slots that take row content, such as a button's; the body
     * itself does not use the scope.
     */
    internal val sendArrow: @Composable RowScope.() -> Unit = {
        Text("➤", color = mpAccent, style = MaterialTheme.typography.titleLarge)
    }
    /**
     * The 2000-character limit appears here only as text; nothing in this lambda enforces it.
     */
    internal val messageHint: @Composable () -> Unit = {
        Text("Сообщение — до 2000 символов…", color = mpDim)
    }
    /**
     * Built for a lazy-list item; it fills the full width with 24 dp padding so the centered text
     * sits clear of the list edges.
     */
    internal val noMessagesPlaceholder: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Сообщений пока нет.",
                color = mpDim,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
    internal val markAllReadText: @Composable RowScope.() -> Unit = {
        Text("Отметить всё прочитанным", color = mpDim)
    }
    internal val backArrowText: @Composable RowScope.() -> Unit = {
        Text("←", color = mpText, style = MaterialTheme.typography.titleLarge)
    }
}
