/*
 * Top-level composable lambdas that the forum screens use for icons, field labels, button texts
 * and list rows. Each is built once, so callers reuse the same instance.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpText

/**
 * Constant composable lambdas shared by the forum screens.
 */

val emptyComposable: @Composable () -> Unit = { }

/**
 * The content description labels the icon for screen readers, since the icon has no text. The
 * auto-mirrored arrow flips in right-to-left layouts.
 */
val backIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        tint = mpText
    )
}

/**
 * The LazyItemScope receiver means this can only be passed as lazy list item content.
 */
val clubSectionsTitleLambda: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Клубные разделы",
        color = mpDim,
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * The label only shows the 5–120 limit; nothing here enforces it.
 */
val titleLabelLambda: @Composable () -> Unit = {
    Text("Заголовок (5–120)")
}

val topicTextLabelLambda: @Composable () -> Unit = {
    Text("Текст темы")
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
val cancelTextLambda: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = mpDim)
}

/**
 * fillMaxWidth is needed for Arrangement.Center to center the spinner across the whole list width
 * rather than within a wrap-content row.
 */
val loadingRowLambda: @Composable LazyItemScope.() -> Unit = {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        CircularProgressIndicator(
            Modifier.size(20.dp),
            strokeWidth = 2.dp,
            color = mpAccent
        )
    }
}

/**
 * Adds 8 dp of vertical gap as its own list item.
 */
val spacerItemLambda: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}

val loginToJoinTextLambda: @Composable RowScope.() -> Unit = {
    Text("Войти, чтобы участвовать", style = MaterialTheme.typography.titleMedium)
}

val writeToTopicTextLambda: @Composable RowScope.() -> Unit = {
    Text("✍️ Написать в тему", style = MaterialTheme.typography.titleMedium)
}

/**
 * Same content as cancelTextLambda, but as a separate instance.
 */
val cancelDialogTextLambda: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = mpDim)
}

/**
 * As with the title label, the 20000 cap is only stated, not checked.
 */
val messageLabelLambda: @Composable () -> Unit = {
    Text("Сообщение (до 20000 символов)")
}
