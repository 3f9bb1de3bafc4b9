/*
 * Sends a reaction for one message to the server from a coroutine on the main dispatcher. On an ok
 * result it mirrors the toggle in the local message list. A not-ok result or a failed call puts
 * its message into the error state instead.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ReactionToggle(
    private val items: MutableState<List<ChatMsgDto>>,
    private val err: MutableState<String?>,
) : (Int, String) -> Unit {
    override fun invoke(msgId: Int, em: String) {
      // A new scope is created on each call, so it is not cancelled with any screen lifecycle.
      CoroutineScope(Dispatchers.Main).launch {
        when (val r = MpApi.chatReact(msgId, em)) {
          is ApiResult.Ok -> if (r.data.ok) {
            // Toggle the reaction locally so the pills update at once.
            items.value = items.value.map { m ->
              if (m.id != msgId) m else {
                val rs = m.reactions.toMutableList()
                val existing = rs.firstOrNull { it.emoji == em }
                // There are three cases: an absent emoji is added with a count of 1 and marked
                // mine. If it is mine, one is taken off; n=1 removes the pill, and n=3 becomes 2
                // and no longer mine. Otherwise one is added and it is marked mine.
                if (existing == null) {
                  rs.add(ChatReactionDto(em, 1, true))
                } else if (existing.mine) {
                  if (existing.n <= 1) rs.remove(existing)
                  else rs[rs.indexOf(existing)] = existing.copy(n = existing.n - 1, mine = false)
                } else {
                  rs[rs.indexOf(existing)] = existing.copy(n = existing.n + 1, mine = true)
                }
                m.copy(reactions = rs)
              }
            }
          } else err.value = r.data.error
          is ApiResult.Fail -> err.value = r.message
        }
      }
    }
  }
