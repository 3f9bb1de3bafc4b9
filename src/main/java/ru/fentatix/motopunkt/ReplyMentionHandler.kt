/*
 * Sets the tapped message as the reply target and sets the mention flag closed. It prefixes the
 * input with an @nick mention unless the message is the user's own or the text already contains
 * that mention.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class ReplyMentionHandler(
    private val replyTo: MutableState<ChatMsgDto?>,
    private val atClosed: MutableState<Boolean>,
    private val meNick: MutableState<String>,
    private val tv: MutableState<TextFieldValue>,
) : (ChatMsgDto) -> Unit {
    override fun invoke(it: ChatMsgDto) {
      replyTo.value = it
      atClosed.value = true
      if (it.nick != meNick.value) {
        val cur = tv.value.text
        if (!cur.contains("@${it.nick}")) {
          val candidate = "@${it.nick}, $cur"
          // Prepending can push the text past 1000 characters; take keeps the start, so the end of
          // the old text is cut off. The caret goes to the end.
          val capped = candidate.take(1000)
          tv.value = TextFieldValue(capped, TextRange(capped.length))
        }
      }
    }
  }
