/*
 * Renders one topic post inside a caller's Column through an operator invoke on ColumnScope. The
 * caller owns the reply, error and quote MutableState holders. This class only passes them into
 * action objects, so clicks change state that lives outside it. Guests see the author line and
 * body but not the vote, reply and quote row.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpDim

// Card content for a single topic post: a deleted stub, or author, body and actions.
class PostCardContent(
    private val post: PostDto,
    private val guest: Boolean,
    private val replyTo: MutableState<Int?>,
    private val replyOpen: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val quote: MutableState<Triple<Int, String, String>?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        if (post.deleted) {
            Column(Modifier.padding(12.dp)) {
                Text("Сообщение удалено модератором", color = mpDim, style = MaterialTheme.typography.bodyMedium)
                // The moderator line appears only when by is non-null, prefixed with a dash.
                post.by?.let { Text("— $it", color = mpDim, style = MaterialTheme.typography.labelMedium) }
            }
        } else {
            Column(Modifier.padding(12.dp)) {
                // A non-deleted post must carry an author, because a null author throws at the !!.
                AuthorLine(post.author!!, (if (guest)
                    remember {
                        GuestGateAsk
                    } else remember(post) {
                    OpenReplyAction(
                        post, replyTo, replyOpen
                    )
                }))
                Spacer(Modifier.height(6.dp))
                PostBody(post.body)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null created time shows as empty text. weight(1f) lets it take the spare
                    // width, which pushes the controls to the row's end.
                    Text(
                        post.created ?: "",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    if (!guest) {
                        val id = post.id
                        // Both vote states are seeded from post only once per id. If post 5 shows
                        // 3 votes and the local count becomes 4, a recomposed post 5 still
                        // reporting 3 keeps showing 4 until the id changes.
                        val myVote = remember(id) { mutableStateOf(post.myVote) }
                        val votes = remember(id) { mutableStateOf(post.votes) }
                        // The click handler is rebuilt when post or either vote holder changes.
                        // err is captured but is not a key.
                        IconButton(onClick = remember(post, votes, myVote) { VoteAction(post, votes, myVote, err) }) { LocalVoteIcon(myVote)() }
                        Text(votes.value.toString(), color = mpDim, style = MaterialTheme.typography.labelMedium)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "Ответить",
                            modifier = Modifier.clickable(onClick = remember(post) {
                                // This action and the quote action are keyed only on post, so the
                                // holders they hold come from the composition that built them.
                                OpenReplyFromMenuAction(
                                    post,
                                    replyTo,
                                    replyOpen
                                )
                            }),
                            color = mpAccent,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "Цитировать",
                            modifier = Modifier.clickable(onClick = remember(post) {
                                // Quoting receives the quote and replyOpen holders but not
                                // replyTo.
                                QuoteAction(
                                    post,
                                    quote,
                                    replyOpen
                                )
                            }),
                            color = mpAccent,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
    }
}
