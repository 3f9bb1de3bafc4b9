/*
 * Draws one row of the lazy notification-settings list: a checkbox for the setting key at index,
 * with its label beside it. The auto-subscribe key reads and writes the separate autoSub state.
 * Every other key reads the st map. Every toggle, of either kind, is handed to saveNotifySetting
 * along with st and err.
 */
package ru.fentatix.motopunkt

import android.content.Context

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import kotlinx.coroutines.CoroutineScope

import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpText

@Composable
fun LazyItemScope.NotificationSettingsItem(items: List<Pair<String, String>>, index: Int,
                            autoSub: MutableState<Int>, st: MutableState<Map<String, Int>>,
                            ctx: Context, scope: CoroutineScope, err: MutableState<String?>) {
    val (key, label) = items[index]
    // Keys absent from st count as on, except news, which counts as off; for example, an empty map
    // shows news unchecked and every other key checked.
    val checked = if (key == "notify_auto_sub") autoSub.value == 1 else (st.value[key] ?: if (key == "news") 0 else 1) == 1
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Remembered per key, context and scope, so recompositions reuse the same callback until
        // one of those changes.
        val onToggle = remember(key, ctx, scope) {
            { value: Boolean ->
                if (key == "notify_auto_sub") autoSub.value = if (value) 1 else 0
                saveNotifySetting(ctx, scope, st, err, key, value)
            }
        }
        Checkbox(
            checked = checked,
            onCheckedChange = onToggle,
            colors = CheckboxDefaults.colors(
                checkedColor = mpAccent,
            ),
        )
        Text(label, color = mpText, style = MaterialTheme.typography.bodyMedium)
    }
}
