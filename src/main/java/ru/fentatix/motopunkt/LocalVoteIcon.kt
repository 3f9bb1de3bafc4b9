/*
 * Draws the thumbs-up vote icon from the shared localVote state, so its tint follows that value on
 * recomposition.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpDim

class LocalVoteIcon(
    private val localVote: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The accent tint shows only when localVote is exactly 1; 0 or any other value, such as
        // -1, gives the dim tint.
        Icon(
            Icons.Filled.ThumbUp,
            "Голос",
            Modifier.size(18.dp),
            if (localVote.value == 1) mpAccent else mpDim,
        )
    }
}
