/*
 * Inserts an emoji at the caret of the shared text field and moves the caret just past it. It then
 * records the emoji as used and increments a tick counter, which lets state readers of that
 * counter update.
 */
package ru.fentatix.motopunkt

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class InsertEmoji(
    private val em: String,
    private val ctx: Context,
    private val tv: MutableState<TextFieldValue>,
    private val usedTick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
      val pos = tv.value.selection.end.coerceIn(0, tv.value.text.length)
      val before = tv.value.text.substring(0, pos)
      val after = tv.value.text.substring(pos)
      val merged = before + em + after
      // The insert is dropped if the result would exceed 1000 characters, but the emoji is still
      // marked used and the tick still advances.
      if (merged.length <= 1000) {
        tv.value = TextFieldValue(merged, TextRange(pos + em.length))
      }
      markEmojiUsed(ctx, em)
      usedTick.value = usedTick.value + 1
    }
  }
