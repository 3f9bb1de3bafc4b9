/*
 * Shows the marketplace section: a filter card, a list of listings fetched from the server, and a
 * button that opens a dialog for posting a new listing. MarketScreen keeps the filter text and the
 * latest ApiResult in remembered state. load() turns the filters into a query string and fetches
 * it on a coroutine, and its result picks which of the four content states is drawn. NewAdDialog
 * posts the new listing as JSON and calls back into MarketScreen, which closes the dialog and runs
 * load() again with the current filters.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import java.net.URLEncoder

import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpBad
import ru.fentatix.motopunkt.ui.mpBg
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpGood
import ru.fentatix.motopunkt.ui.mpLine
import ru.fentatix.motopunkt.ui.mpPanel
import ru.fentatix.motopunkt.ui.mpText

// Барахолка — живые данные, фильтры и создание объявления.

@Composable
fun MarketScreen(onBack: () -> Unit) {
    // Filter text lives only in this composition. pmin and pmax can hold only digits, because
    // their onValueChange strips everything else.
    var city by remember { mutableStateOf("") }
    var pmin by remember { mutableStateOf("") }
    var pmax by remember { mutableStateOf("") }
    // null means "nothing received yet" and shows the spinner. Later loads never reset it to null,
    // so the previous list or error stays on screen until the newer answer replaces it.
    val result = remember { mutableStateOf<ApiResult<TopicsResp>?>(null) }
    var showAd by remember { mutableStateOf(false) }
    // Counts load() calls. Only the answer to the latest request is shown; an older one that
    // arrives later is dropped.
    var loads by remember { mutableStateOf(0) }
    // Coroutines launched here belong to this composition and are cancelled when the screen leaves
    // it, so a late answer cannot write into a screen that is gone.
    val scope = rememberCoroutineScope()

    // Blank filters are left out of the query. For example, city " Tula ", pmin "1000" and pmax ""
    // give "section=baraholka&city=Tula&pmin=1000". The city is trimmed and URL-encoded, while the
    // prices are added as they are because they can only hold digits.
    fun load() {
        val qs = buildList {
            add("section=baraholka")
            if (city.isNotBlank()) add("city=" + URLEncoder.encode(city.trim(), "UTF-8"))
            if (pmin.isNotBlank()) add("pmin=$pmin")
            if (pmax.isNotBlank()) add("pmax=$pmax")
        }.joinToString("&")
        // The counter goes up before the launch, and each coroutine keeps its own n. Example:
        // search A gets n=1, then search B gets n=2. If A answers after B, then loads is 2 and A's
        // n is 1, so A's result is dropped.
        val n = ++loads
        // The query goes to topicsRaw with a leading "?". Any ApiResult that passes the check
        // replaces result, whether it is Ok or Fail.
        scope.launch { MpApi.topicsRaw("?$qs").let { if (n == loads) result.value = it } }
    }
    // Runs once, on first composition, with every field blank: load() then asks for
    // "?section=baraholka", and a search started before the answer arrives wins over it.
    LaunchedEffect(Unit) { load() }

    MpSubScreen("Барахолка", onBack = onBack) {
        Column(Modifier.fillMaxSize().background(mpBg)) {
            // фильтры
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                colors = CardDefaults.cardColors(containerColor = mpPanel),
            ) {
                Column(Modifier.padding(10.dp)) {
                    Row {
                        OutlinedTextField(
                            value = city, onValueChange = { city = it },
                            label = { Text("Город") }, singleLine = true,
                            modifier = Modifier.weight(1f),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = mpText, unfocusedTextColor = mpText,
                                focusedBorderColor = mpAccent, unfocusedBorderColor = mpLine,
                                cursorColor = mpAccent,
                                focusedLabelColor = mpAccent, unfocusedLabelColor = mpDim,
                            ),
                        )
                        // Entering or pasting "1 000" leaves "1000", so the value can go straight
                        // into the query string without encoding.
                        OutlinedTextField(
                            value = pmin, onValueChange = { pmin = it.filter { c -> c.isDigit() } },
                            label = { Text("от ₽") }, singleLine = true,
                            modifier = Modifier.weight(1f).padding(start = 6.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = mpText, unfocusedTextColor = mpText,
                                focusedBorderColor = mpAccent, unfocusedBorderColor = mpLine,
                                cursorColor = mpAccent,
                                focusedLabelColor = mpAccent, unfocusedLabelColor = mpDim,
                            ),
                        )
                        OutlinedTextField(
                            value = pmax, onValueChange = { pmax = it.filter { c -> c.isDigit() } },
                            label = { Text("до ₽") }, singleLine = true,
                            modifier = Modifier.weight(1f).padding(start = 6.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = mpText, unfocusedTextColor = mpText,
                                focusedBorderColor = mpAccent, unfocusedBorderColor = mpLine,
                                cursorColor = mpAccent,
                                focusedLabelColor = mpAccent, unfocusedLabelColor = mpDim,
                            ),
                        )
                    }
                    // Each press reads the filters as they are at that moment and starts a new,
                    // numbered request.
                    Button(
                        onClick = { load() },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = mpAccent, contentColor = mpBg,
                        ),
                    ) { Text("Найти") }
                }
            }

            // Every branch takes weight(1f) so that it fills the space between the filter card and
            // the post button, which keeps that button pinned at the bottom. An Ok reply whose
            // body has ok=false gets the fixed server-error text instead of the list.
            when (val r = result.value) {
                null -> Box(Modifier.weight(1f), Alignment.Center) {
                    CircularProgressIndicator(color = mpAccent)
                }
                is ApiResult.Fail -> Box(
                    Modifier.weight(1f).padding(24.dp), Alignment.Center,
                ) { Text(r.message, color = mpDim) }
                is ApiResult.Ok -> if (!r.data.ok) {
                    Box(Modifier.weight(1f).padding(24.dp), Alignment.Center) {
                        Text("Сервер вернул ошибку.", color = mpDim)
                    }
                } else {
                    MarketList(r.data.items, Modifier.weight(1f))
                }
            }

            // A guest never opens the dialog; the press goes to GuestGate.ask() instead.
            Button(
                onClick = { if (GuestGate.isGuest) GuestGate.ask() else showAd = true },
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = mpAccent, contentColor = mpBg,
                ),
            ) { Text("＋ ВЫЛОЖИТЬ ОБЪЯВЛЕНИЕ") }
        }
    }

    // The dialog is composed only while showAd is true. Its remembered fields therefore start
    // empty each time it opens. A successful post closes it and reloads the list with the filters
    // currently typed in.
    if (showAd) NewAdDialog(
        onDismiss = { showAd = false },
        onCreated = { showAd = false; load() },
    )
}

/**
 * An empty list shows a single placeholder item instead of cards. Ids must be unique within the
 * list, because LazyColumn rejects duplicate keys.
 */
@Composable
private fun MarketList(list: List<TopicDto>, modifier: Modifier = Modifier) {
    LazyColumn(modifier) {
        if (list.isEmpty()) item {
            Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) {
                Text("Объявлений пока нет — станьте первым.", color = mpDim)
            }
        }
        items(list, key = { it.id }) { t ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
                colors = CardDefaults.cardColors(containerColor = mpPanel),
                shape = MaterialTheme.shapes.medium,
                border = BorderStroke(1.dp, mpLine),
            ) {
                Row(Modifier.padding(10.dp)) {
                    // A listing gets its 64dp image only when hasImage is set. The text column's
                    // start padding follows the same flag, so cards without an image are not
                    // indented.
                    if (t.hasImage) FeedImage(t.id, t.cat,
                        Modifier.size(64.dp).align(Alignment.Top))
                    Column(Modifier.weight(1f).padding(start = if (t.hasImage) 10.dp else 0.dp)) {
                        Text(t.title, color = mpText, fontWeight = FontWeight.Bold)
                        SourceBadge(t.source)
                        // An empty price or city gives no line at all, so a card can show just the
                        // title and source badge.
                        if (t.price.isNotBlank())
                            Text(t.price, color = mpAccent, style = MaterialTheme.typography.titleSmall)
                        if (t.cityShort().isNotBlank())
                            Text(t.cityShort(), color = mpDim, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}

/**
 * Keeps its own form state and posts one listing through MpApi.postJson("topics"). It reports
 * success only through onCreated and shows failures inline in err; onDismiss handles cancel and
 * outside taps.
 */
@Composable
private fun NewAdDialog(onDismiss: () -> Unit, onCreated: () -> Unit) {
    var title by remember { mutableStateOf("") }
    var descr by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var photo by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = !busy && title.isNotBlank(),
                onClick = {
                    busy = true
                    scope.launch {
                        // title, description and city are always sent, trimmed and possibly empty.
                        // price is sent only when entered, as a digit string. image_base64 is sent
                        // only when a photo is attached.
                        when (val r = MpApi.postJson("topics", buildMap<String, Any> {
                            put("title", title.trim()); put("description", descr.trim()); put("city", city.trim())
                            if (price.isNotBlank()) put("price", price)
                            photo?.let { put("image_base64", it) }
                        })) {
                            is ApiResult.Ok -> {
                                // Either the ok or the created flag counts as success. Otherwise
                                // the server's error text is shown, or a fixed message when that
                                // text is blank.
                                if (r.data.ok || r.data.created) onCreated()
                                else err = r.data.error.ifBlank { "Не удалось выложить." }
                            }
                            is ApiResult.Fail -> err = r.message
                        }
                        // Runs after both the Ok and the Fail branch, so the button becomes usable
                        // again after an error.
                        busy = false
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = mpAccent, contentColor = mpBg,
                ),
            ) { Text(if (busy) "…" else "Выложить") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text("Новое объявление") },
        text = {
            Column {
                OutlinedTextField(
                    value = title, onValueChange = { title = it; err = null },
                    label = { Text("Что продаёте?") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = mpText, unfocusedTextColor = mpText,
                        focusedBorderColor = mpAccent, unfocusedBorderColor = mpLine,
                        cursorColor = mpAccent,
                        focusedLabelColor = mpAccent, unfocusedLabelColor = mpDim,
                    ),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = descr, onValueChange = { descr = it }, minLines = 2, maxLines = 6,
                    label = { Text("Описание") }, modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = mpText, unfocusedTextColor = mpText,
                        focusedBorderColor = mpAccent, unfocusedBorderColor = mpLine,
                        cursorColor = mpAccent,
                        focusedLabelColor = mpAccent, unfocusedLabelColor = mpDim,
                    ),
                )
                Spacer(Modifier.height(8.dp))
                Row {
                    OutlinedTextField(
                        value = city, onValueChange = { city = it },
                        label = { Text("Город") }, singleLine = true,
                        modifier = Modifier.weight(1f),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = mpText, unfocusedTextColor = mpText,
                            focusedBorderColor = mpAccent, unfocusedBorderColor = mpLine,
                            cursorColor = mpAccent,
                            focusedLabelColor = mpAccent, unfocusedLabelColor = mpDim,
                        ),
                    )
                    OutlinedTextField(
                        value = price, onValueChange = { price = it.filter { c -> c.isDigit() } },
                        label = { Text("Цена ₽") }, singleLine = true,
                        modifier = Modifier.weight(1f).padding(start = 6.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = mpText, unfocusedTextColor = mpText,
                            focusedBorderColor = mpAccent, unfocusedBorderColor = mpLine,
                            cursorColor = mpAccent,
                            focusedLabelColor = mpAccent, unfocusedLabelColor = mpDim,
                        ),
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Whatever string the attach button hands back replaces any earlier photo and is
                // sent unchanged as image_base64.
                PhotoAttachButton { photo = it }
                if (photo != null) Text("Фото прикреплено", color = mpGood,
                    style = MaterialTheme.typography.labelMedium)
                // The error appears at the bottom of the form only while err is non-null.
                err?.let { Spacer(Modifier.height(6.dp)); Text(it, color = mpBad,
                    style = MaterialTheme.typography.bodyMedium) }
            }
        },
        containerColor = mpPanel,
    )
}
