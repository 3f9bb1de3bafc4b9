/*
 * Holds fixed pieces of the club screens as composable lambda values: a title, an empty-list
 * message, two section headers and a bottom gap. Each lambda is created once when the object is
 * initialized, so callers reuse the same instance.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.fentatix.motopunkt.ui.mpDim

/**
 * Composable lambdas of the club screens that capture nothing, created once and shared.
 */
internal object ComposableSingletonsClubScreens {
  /**
   * Has no LazyItemScope receiver, so unlike the other values it can be called from any composable
   * content.
   */
  internal val clubsTitle: @Composable () -> Unit =
      @Composable {
          Text("Клубы", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
              style = MaterialTheme.typography.titleMedium)
      }

  internal val noClubsPlaceholder: @Composable LazyItemScope.() -> Unit = @Composable {
      // TopStart keeps the message at the upper left of the padded, full-width box.
      Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.TopStart) {
          // The dimmed mpDim colour sets the message apart, and it directs the user to the website
          // to create a club.
          Text("Клубов пока нет — создай первый на сайте.", color = mpDim,
              style = MaterialTheme.typography.bodyLarge)
      }
  }

  internal val clubSectionsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
      // Matches membersHeader in padding, colour and style, so change both together to keep the
      // headers alike.
      Text("Разделы клуба", modifier = Modifier.padding(16.dp), color = mpDim,
          style = MaterialTheme.typography.titleMedium)
  }

  internal val membersHeader: @Composable LazyItemScope.() -> Unit = @Composable {
      Text("Состав", modifier = Modifier.padding(16.dp), color = mpDim,
          style = MaterialTheme.typography.titleMedium)
  }

  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
      // Adds 12dp of empty space after the last list item.
      Spacer(Modifier.height(12.dp))
  }
}
