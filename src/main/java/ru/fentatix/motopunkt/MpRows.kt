/*
 * Shared Compose pieces for list screens: menu rows, section headers, feed pictures, source
 * badges, a photo picker and post author lines. All of them are stateless apart from
 * PhotoAttachButton, which keeps its last error message. FeedImage builds its image address from
 * MpApi.base, so it follows any override of the server address. Clicks are passed to the callers
 * through lambdas, and the photo picker returns its result as base64 text.
 */
package ru.fentatix.motopunkt

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.fentatix.motopunkt.ui.MpField
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpBad
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpLine
import ru.fentatix.motopunkt.ui.mpText

// Общие строки списков: пункт меню, заголовок секции, картинка ленты, метка источника, фото.

/** Строка списка: заголовок, подпись и значение справа; accent красит заголовок. */
@Composable
fun MpListRow(
    title: String, subtitle: String, value: String?, accent: Boolean = true, onClick: (() -> Unit)? = null,
) {
    // clickable is added only when onClick is given, so a row without a handler shows no ripple.
    Column(Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text column take the remaining width, which pushes value to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = if (accent) mpAccent else mpText, style = MaterialTheme.typography.bodyLarge)
                // A blank subtitle, including one made only of whitespace, is not composed at all.
                if (subtitle.isNotBlank()) Text(subtitle, color = mpDim, style = MaterialTheme.typography.labelMedium)
            }
            // A null value leaves the right side empty.
            value?.let { Text(it, color = mpDim, style = MaterialTheme.typography.bodyMedium) }
        }
        // Every row ends with a divider, including the last one in a list.
        HorizontalDivider(color = mpLine)
    }
}

@Composable
fun MpSectionHeader(text: String) {
    Text(text, color = mpDim, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp))
}

/** Картинка объявления из ленты: /api/v1/feed/<cat>/<id>.jpg на сервере. */
@Composable
fun FeedImage(id: Int, cat: String, modifier: Modifier = Modifier) {
    // A blank cat falls back to "topic". Example: id 42 with cat "" loads base +
    // "/api/v1/feed/topic/42.jpg", cropped to fill the given modifier's bounds.
    AsyncImage(
        model = "${MpApi.base}/api/v1/feed/${cat.ifBlank { "topic" }}/$id.jpg", contentDescription = "фото",
        modifier = modifier.clip(RoundedCornerShape(8.dp)).background(MpField), contentScale = ContentScale.Crop,
    )
}

/** Откуда объявление (форум, сайт…); пустой источник не показывается. */
@Composable
fun SourceBadge(source: String) {
    // A blank source composes nothing.
    if (source.isBlank()) return
    Text(source, color = mpDim, style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(vertical = 2.dp).clip(RoundedCornerShape(6.dp)).background(MpField)
            .padding(horizontal = 6.dp, vertical = 1.dp))
}

/** Выбор фото: отдаёт картинку в base64 (до 5 МБ). */
@Composable
fun PhotoAttachButton(onPicked: (String) -> Unit) {
    val ctx = LocalContext.current
    var err by remember { mutableStateOf<String?>(null) }
    // GetContent gives a null uri when the picker is cancelled, and then nothing changes, not even
    // the error.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The whole stream is read into memory. A read exception or a null stream both leave bytes
        // null.
        val bytes = try { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (_: Exception) { null }
        // A successful pick calls onPicked and clears any earlier error.
        err = when {
            bytes == null -> "Не удалось прочитать файл."
            // The limit is 5,242,880 bytes; a larger file sets the error and onPicked is never
            // called.
            bytes.size > 5 * 1024 * 1024 -> "Максимум 5 МБ."
            else -> { onPicked(Base64.encodeToString(bytes, Base64.NO_WRAP)); null }
        }
    }
    OutlinedButton(onClick = { pick.launch("image/*") }) { Text("📷 Фото", color = mpAccent) }
    // The error stays under the button until the next successful pick.
    err?.let { Text(it, color = mpBad, style = MaterialTheme.typography.labelMedium) }
}

/** Автор поста: инициалы, ник, роль и репутация; тап — ответить автору (или гейт гостя). */
@Composable
fun AuthorLine(a: AuthorDto, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // Without initials, the first two characters of the nick are used, uppercased: "rider"
        // shows "RI".
        Text(a.initials ?: a.nick.take(2).uppercase(), color = mpAccent, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(50)).background(MpField).padding(horizontal = 8.dp, vertical = 6.dp))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            // Only verified == 1 adds the check mark.
            Text(a.nick + if (a.verified == 1) " ✓" else "", color = mpText, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium)
            // A blank status is filtered out, but the reputation part always shows, giving "реп.
            // 12" or "модератор · реп. 12" on one line, cut with an ellipsis.
            Text(listOf(a.status, "реп. ${a.reputation}").filter { it.isNotBlank() }.joinToString(" · "),
                color = mpDim, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
