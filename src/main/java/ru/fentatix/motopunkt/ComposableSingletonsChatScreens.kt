/*
 * Holds fixed composable lambdas that chat screens pass as slot content: an empty-chat hint, two
 * close markers, an empty frequent-emoji hint and an input placeholder. Each lambda is created
 * once when the object is first used and shows constant text in the MpDim colour. Each one's
 * receiver type matches the scope of the slot it fills: lazy list item, lazy grid item, row, or no
 * receiver.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.fentatix.motopunkt.ui.MpDim

/**
 * Статичные фрагменты разметки экранов чата: подсказка пустого чата,
 * кнопки закрытия, подсказка пустых частых смайликов и плейсхолдер поля ввода.
 */
internal object ComposableSingletonsChatScreens {

    // Подсказка, когда в чате ещё нет сообщений.
    internal val emptyChatHint: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The limits quoted in this message are literal text, not read from any setting, so
            // they must be edited by hand if the chat rules change.
            Text(
                "Пока тихо. Чат — живое общение: до 1000 символов, не больше 20 сообщений в минуту. История хранится 180 дней.",
                color = MpDim,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    /**
     * The RowScope receiver lets this be passed wherever row-scoped content is expected; it shows
     * only the cross symbol.
     */
    internal val closeMark: @Composable RowScope.() -> Unit = {
        Text("✕", color = MpDim)
    }

    // Подсказка, когда раздел частых смайликов пуст.
    internal val noFrequentEmojiHint: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            "Здесь появятся твои частые смайлики — вставь несколько из других разделов.",
            Modifier.padding(10.dp),
            color = MpDim,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * The same cross as closeMark followed by the word for close, for places that have room for a
     * text label.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("✕ Закрыть", color = MpDim)
    }

    // Плейсхолдер поля ввода сообщения.
    internal val messagePlaceholder: @Composable () -> Unit = {
        Text("Сообщение…", color = MpDim)
    }
}
