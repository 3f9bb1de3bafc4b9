package ru.fentatix.motopunkt

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Grid cell content: a clickable text entry.
class ChatGridItemContent(
    private val items: List<String>,
    private val ctx: Context,
    private val tv: MutableState<TextFieldValue>,
    private val usedTick: MutableState<Int>
) {
    @Composable
    fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val s = items[index]
        // Keyed on the text and context, so a cell reused for another entry gets a fresh action;
        // the states are not keys, so new ones passed later are ignored.
        val onClick = remember(s, ctx) {
            InsertEmoji(s, ctx, tv, usedTick)
        }
        // Padding comes after clickable, so the 2dp margin still responds to taps.
        Box(modifier = Modifier.clickable(onClick = onClick).padding(2.dp), contentAlignment = Alignment.TopStart) {
            Text(text = s, modifier = Modifier.padding(4.dp), style = MaterialTheme.typography.titleLarge)
        }
    }
}
