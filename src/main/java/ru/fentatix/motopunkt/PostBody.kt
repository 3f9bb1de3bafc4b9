/*
 * Turns a stored post body string into a vertical stack of Compose views, and builds such bodies
 * for replies. parseBlocks first reads the body as a JSON array of typed blocks; if the body does
 * not start with "[" or decoding throws, it splits the text on markdown image links instead.
 * PostBody then draws each block in order, and text blocks go through TextSegments, which pulls
 * inline image links out again. Tapping a photo or the video row only sets MpViewer.show to a
 * viewer request. buildReplyBody writes the same JSON shape that parseBlocks reads.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import ru.fentatix.motopunkt.ui.MpAccent
import ru.fentatix.motopunkt.ui.MpBg
import ru.fentatix.motopunkt.ui.MpDim
import ru.fentatix.motopunkt.ui.MpField
import ru.fentatix.motopunkt.ui.MpText

/**
 * isLenient lets loosely written JSON, such as unquoted strings, still decode as blocks instead of
 * dropping to the markdown fallback.
 */
private val bbJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * Рендер тела поста/ответа. body хранится как bbcode-json массив блоков
 *   [{"t":"text","x":"..."},{"t":"photo","f":"путь"},{"t":"video","u":"url"},
 *    {"t":"quote","a":"Автор","x":"..."},{"t":"ref","id":123,"a":"Автор"}]
 * Фото — относительный путь внутри /media/ сайта, либо полный http-адрес.
 */
@Composable
fun PostBody(body: String?, onImageTap: (String) -> Unit = {}) {
    // A null, empty or whitespace-only body draws nothing at all, not even the empty Column.
    if (body.isNullOrBlank()) return
    val blocks = parseBlocks(body)
    Column(Modifier.fillMaxWidth()) {
        for (b in blocks) when (b) {
            is BBBlock.Text -> TextSegments(b.x, onImageTap)
            is BBBlock.Quote -> Column(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(10.dp)).background(MpBg).padding(10.dp)
            ) {
                Text("Цитата — ${b.a}", color = MpAccent, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(3.dp))
                Text(b.x, color = MpDim, style = MaterialTheme.typography.bodyMedium)
            }
            is BBBlock.Ref -> Text(
                "↩ в ответ на #${b.id}" + if (b.a.isNotBlank()) " · ${b.a}" else "",
                color = MpDim, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(vertical = 2.dp),
            )
            is BBBlock.Video -> VideoLink(b.u)
            is BBBlock.Photo -> {
                // Values starting with "http" are used unchanged; anything else is taken as a path
                // under the site's media folder, so "a/b.jpg" becomes ".../media/a/b.jpg".
                val full = if (b.f.startsWith("http")) b.f else "https://forum.example/media/" + b.f
                // по тапу — в полноэкранном просмотрщике
                AsyncImage(
                    model = full, contentDescription = "фото",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(12.dp)).clickable { MpViewer.show = ViewerReq.Img(full) },
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
}

/**
 * Returns the JSON block list as decoded, even when it is empty, as for "[]". The markdown path
 * below always returns at least one block.
 */
internal fun parseBlocks(body: String): List<BBBlock> {
    val j = body.trim()
    if (j.startsWith("[")) {
        try {
            return bbJson.decodeFromString(JsonArray.serializer(), j).mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Non-object elements are dropped. A missing or unknown "t" becomes a Text block
                // built from "x". Missing fields default to "", and a ref id that is absent or not
                // an integer becomes 0.
                when ((o["t"] as? JsonPrimitive)?.content) {
                    "photo" -> BBBlock.Photo((o["f"] as? JsonPrimitive)?.content ?: "")
                    "video" -> BBBlock.Video((o["u"] as? JsonPrimitive)?.content ?: "")
                    "quote" -> BBBlock.Quote((o["a"] as? JsonPrimitive)?.content ?: "", (o["x"] as? JsonPrimitive)?.content ?: "")
                    "ref" -> BBBlock.Ref(((o["id"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0), (o["a"] as? JsonPrimitive)?.content ?: "")
                    else -> BBBlock.Text((o["x"] as? JsonPrimitive)?.content ?: "")
                }
            }
        } catch (e: Exception) {
        }
    }
    // фоллбек: поток markdown ![](path)
    val out = mutableListOf<BBBlock>()
    // Matches ![alt](target) where the target has no whitespace or ")"; group 1 is the target.
    val re = Regex("""!\[[^\]]*\]\(([^\s)]+)\)""")
    var rest = body
    while (true) {
        val m = re.find(rest) ?: break
        // The text before each image is kept trimmed, so "hi ![](a.jpg) bye" yields Text("hi"),
        // Photo("a.jpg"), Text("bye"). A whitespace-only gap still adds an empty Text.
        if (m.range.first > 0) out.add(BBBlock.Text(rest.substring(0, m.range.first).trim()))
        out.add(BBBlock.Photo(m.groupValues[1]))
        // The next search starts just past the closing parenthesis, so each link is consumed once.
        rest = rest.substring(m.range.last + 1)
    }
    if (rest.isNotBlank()) out.add(BBBlock.Text(rest.trim()))
    // Input that is only whitespace ends up here and is returned untrimmed as a single Text.
    if (out.isEmpty()) out.add(BBBlock.Text(body))
    return out
}

@Composable
fun TextSegments(x: String, onImageTap: (String) -> Unit = {}) {
    // `last` marks the end of the previous match, and blank gaps between images draw nothing. A
    // non-http target is appended directly to the site root without the media folder, so
    // "/media/x.jpg" keeps its own prefix.
    val re = Regex("""!\[[^\]]*\]\(([^\s)]+)\)""")
    var last = 0
    Column(Modifier.fillMaxWidth()) {
        for (m in re.findAll(x)) {
            if (m.range.first > last) {
                val seg = x.substring(last, m.range.first).trim()
                if (seg.isNotBlank()) Text(seg, style = MaterialTheme.typography.bodyLarge)
            }
            val u = m.groupValues[1]
            val path = if (u.startsWith("http")) u else "https://forum.example$u"
            AsyncImage(
                model = path, contentDescription = "фото",
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp)).clickable { MpViewer.show = ViewerReq.Img(path) },
                contentScale = ContentScale.FillWidth,
            )
            last = m.range.last + 1
        }
        val tail = x.substring(last).trim()
        if (tail.isNotBlank()) Text(tail, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun VideoLink(u: String) {
    // The whole row is the tap target, and the URL is passed unchanged in a video request.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp)).background(MpField)
            .clickable { MpViewer.show = ViewerReq.Vid(u) }.padding(12.dp),
    ) {
        Text("▶ ", color = MpAccent, style = MaterialTheme.typography.bodyLarge)
        Text("Видео — смотреть", color = MpText, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Тело ответа «с цитатой»: [quote(автор,цитата), text(текст ответа)] — через kotlinx.json */
fun buildReplyBody(quoteAuthor: String?, quoteText: String?, replyText: String): String =
    buildJsonArray {
        // The quote object is added only when the author is non-blank, and a null quote text is
        // stored as "". The reply text always comes last, so parsing gives [Quote, Text] or just
        // [Text].
        if (!quoteAuthor.isNullOrBlank()) add(buildJsonObject {
            put("t", JsonPrimitive("quote"))
            put("a", JsonPrimitive(quoteAuthor))
            put("x", JsonPrimitive(quoteText ?: ""))
        })
        add(buildJsonObject {
            put("t", JsonPrimitive("text"))
            put("x", JsonPrimitive(replyText))
        })
    }.toString()
