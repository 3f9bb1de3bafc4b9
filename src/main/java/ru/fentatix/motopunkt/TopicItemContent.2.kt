package ru.fentatix.motopunkt

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ru.fentatix.motopunkt.ui.MpPanel

private class TopicItemContent(
    private val items: List<TopicDto>,
    private val onOpen: (TopicDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        // Clipping before clickable keeps the ripple inside the rounded corners; the click lambda
        // is remembered per onOpen and item, so it is rebuilt only when either changes.
        androidx.compose.material3.Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 5.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = remember(onOpen, item) { { onOpen(item) } }),
            colors = CardDefaults.cardColors(containerColor = MpPanel),
        ) {
            TopicCardContent(item)
        }
    }
}
