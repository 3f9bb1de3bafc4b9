/*
 * Finds a message by id in the current list and animates the list to that index on the UI
 * dispatcher. An id that is not found does nothing.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToMessage(
    private val items: MutableState<List<ChatMsgDto>>,
    private val listState: LazyListState,
) : (Int) -> Unit {
    override fun invoke(id: Int) {
      // The index is taken when called, before the scroll coroutine runs.
      val idx = items.value.indexOfFirst { it.id == id }
      if (idx >= 0) CoroutineScope(AndroidUiDispatcher.Main).launch {
        listState.animateScrollToItem(idx)
      }
    }
  }
