/*
 * Builds the Compose screens for notifications and direct messages, plus two wrappers that put a
 * back button and a title above a content area. The notification and conversation-list screens
 * keep a nullable ApiResult in remembered state: null shows a spinner, Fail shows its message, and
 * Ok shows the data. The first load runs in a LaunchedEffect that calls MpApi. DmScreen switches
 * between the conversation list and one thread by holding the chosen DmListItem. The thread screen
 * loads the history, polls MpApi.dmThread every 5 seconds and sends through MpApi.dmSend; the row
 * composables at the end draw single notifications, conversations and messages.
 */
package ru.fentatix.motopunkt

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpBad
import ru.fentatix.motopunkt.ui.mpBg
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpLine
import ru.fentatix.motopunkt.ui.mpPanel
import ru.fentatix.motopunkt.ui.mpText

/** Под-экран со своей кнопкой "назад". */
@Composable
fun MpSubScreen(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // System back is routed to the same onBack as the header button, so both leave the sub-screen
    // the same way.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxSize().background(mpBg)
    ) {
        Surface(color = mpPanel, shadowElevation = 2.dp) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                TextButton(onClick = onBack) { Text("< Назад", color = mpAccent) }
                // weight(1f) gives the title all the width left after the button, so a long title
                // wraps inside that space.
                Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            }
        }
        // content is a plain composable, not a ColumnScope lambda, so a caller that needs weight
        // inside it wraps it in its own Column, as DmThreadScreen does.
        content()
    }
}

/** Под-экран со своей стрелкой «назад» (лямбда экрана) и заголовком; системный «назад» — туда же. */
@Composable
fun MpArrowScreen(title: String, onBack: () -> Unit, arrow: @Composable RowScope.() -> Unit, content: @Composable ColumnScope.() -> Unit) {
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(mpBg)) {
        Surface(color = mpPanel, shadowElevation = 2.dp) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The caller's arrow lambda becomes the button's RowScope content, so the caller
                // decides what the back control shows while clicks still go to onBack.
                TextButton(onClick = onBack, content = arrow)
                // Unlike in MpSubScreen, the title has no weight and takes only its own width.
                Text(title, color = mpText, style = MaterialTheme.typography.titleMedium)
            }
        }
        // content is called inside the Column, so it can use ColumnScope modifiers such as weight.
        content()
    }
}

// ---------- Уведомления ----------

/** Экран уведомлений. */
@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    // null means the first load is still running. reload never resets this to null, so during a
    // refresh the old list stays visible until the new result replaces it.
    val state: MutableState<ApiResult<NotifResp>?> = remember { mutableStateOf(null) }
    suspend fun reload() { state.value = MpApi.notifications() }

    // Keyed on Unit, so the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    MpSubScreen("Уведомления", onBack) {
        when (val s = state.value) {
            null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = mpAccent)
            }
            is ApiResult.Fail -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(s.message, color = mpDim)
            }
            is ApiResult.Ok -> {
                Column {
                    // An empty Ok result shows only the quiet message. The refresh button is
                    // inside the list, so it appears only when there is at least one notification.
                    if (s.data.items.isEmpty()) {
                        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                            Text(
                                "Пока тихо: новых ответов нет.",
                                color = mpDim,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                    } else {
                        LazyColumn {
                            // The ids become LazyColumn keys and must be unique within one
                            // response.
                            items(s.data.items, key = { it.id }) { n ->
                                NotifItemRow(n, state)
                            }
                            item {
                                // The click lambda cannot suspend, so the refresh is launched on
                                // the main thread. Its result overwrites state whatever it is, so
                                // a failed refresh replaces the list with the error text.
                                TextButton(onClick = { CoroutineScope(Dispatchers.Main).launch { reload() } }) {
                                    Text("Обновить", color = mpAccent)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// ---------- ЛС (DM: список бесед и диалог с поллингом) ----------

/** Экран ЛС: список диалогов или диалог с partner_id. */
@Composable
fun DmScreen(onBack: () -> Unit, initialPartner: Pair<Int, String>? = null) {
    // remember has no key, so initialPartner is read only on first composition. For example, the
    // pair (42, nick) opens the thread with partner_id 42 right away.
    var thread by remember { mutableStateOf<DmListItem?>(initialPartner?.let { DmListItem(it.first, it.second) }) }
    // Only one of the two screens is composed at a time, so the remembered state of the hidden
    // screen is dropped.
    if (thread == null) {
        DmListScreen(onBack, onOpen = { thread = it })
    } else {
        // thread is non-null in this branch. Backing out of a thread returns to the list, even
        // when the thread was opened from initialPartner; only back from the list calls the outer
        // onBack.
        DmThreadScreen(thread!!.partner_id, thread!!.nick, onBack = { thread = null })
    }
}

@Composable
private fun DmListScreen(onBack: () -> Unit, onOpen: (DmListItem) -> Unit) {
    val state: MutableState<ApiResult<DmListResp>?> = remember { mutableStateOf(null) }
    // This screen leaves composition while a thread is open. Returning from the thread therefore
    // creates fresh state and fetches the list again.
    LaunchedEffect(Unit) { state.value = MpApi.dmList() }

    MpSubScreen("Личные сообщения", onBack) {
        when (val s = state.value) {
            null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = mpAccent)
            }
            is ApiResult.Fail -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(s.message, color = mpDim)
            }
            is ApiResult.Ok -> {
                if (s.data.items.isEmpty()) {
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text(
                            "Диалогов пока нет. Написать можно из профиля участника — на сайте или тапом по имени в теме (волна 3).",
                            color = mpDim,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                } else {
                    LazyColumn {
                        // partner_id is the key, so each partner may appear only once in the list.
                        items(s.data.items, key = { it.partner_id }) { d ->
                            DmListRow(d, onOpen)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DmThreadScreen(partnerId: Int, nick: String, onBack: () -> Unit) {
    // items is the message list shown on screen, kept in ascending id order by the poll merge.
    // lastId is the id the next poll asks after.
    var items by remember { mutableStateOf<List<DmItem>>(emptyList()) }
    var lastId by remember { mutableStateOf(0) }
    var draft by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // Поллинг раз в 5 сек + первый запрос сразу.
    LaunchedEffect(partnerId) {
        // Keyed on partnerId, so a different partner restarts loading and polling. Leaving
        // composition cancels this coroutine and ends the endless loop. The first request passes 0
        // and replaces items.
        when (val first = MpApi.dmThread(partnerId, 0)) {
            is ApiResult.Ok -> if (first.data.ok) {
                // An Ok response with ok false is a refusal from the server: its error is shown
                // and items stays empty.
                items = first.data.items
                // If there are no messages, or this request fails, lastId stays 0. The first poll
                // then asks from 0 and brings the whole history.
                lastId = first.data.items.lastOrNull()?.id ?: 0
            } else err = first.data.error
            is ApiResult.Fail -> err = first.message
        }
        while (true) {
            delay(5000)
            // Each poll asks only for messages after lastId and adds them in id order; one already
            // shown (the user's own sent message) is not added again. An empty answer, a server
            // error or a failed request leaves items and lastId unchanged, and the loop retries
            // 5 s later.
            when (val r = MpApi.dmThread(partnerId, lastId)) {
                is ApiResult.Ok -> if (r.data.ok && r.data.items.isNotEmpty()) {
                    items = (items + r.data.items).distinctBy { it.id }.sortedBy { it.id }
                    // lastId takes the last id of the response as returned, not the last id of the
                    // merged list.
                    lastId = r.data.items.last().id
                }
                else -> { /* молча: поллинг тихий */ }
            }
        }
    }
    // Keyed on size, so the list scrolls only when the count changes; with 3 messages it animates
    // to index 2. The empty placeholder item exists only while items is empty, so size - 1 is the
    // last message.
    LaunchedEffect(items.size) {
        if (items.isNotEmpty()) listState.animateScrollToItem(items.size - 1)
    }

    MpSubScreen("Диалог — $nick", onBack) {
        // Giving the list weight(1f) in this Column keeps the error line and the input row at the
        // bottom.
        Column(Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                state = listState
            ) {
                if (items.isEmpty()) item {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text("Тут пока тихо — начните диалог.", color = mpDim)
                    }
                }
                items(items, key = { it.id }) { m ->
                    DmItemRow(m)
                }
            }
            // Errors from the first load and from sending appear here, and poll failures never set
            // this. An error stays until an accepted edit to the draft clears it.
            err?.let {
                Text(it, color = mpBad, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 12.dp))
            }
            // imePadding lifts the input row above the on-screen keyboard.
            Row(
                Modifier.fillMaxWidth().background(mpPanel).padding(8.dp).imePadding(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An edit that would make the draft longer than 2000 characters is rejected whole,
                // so a paste that crosses the limit keeps the old draft. Any accepted edit clears
                // err.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { if (it.length <= 2000) { draft = it; err = null } },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение…", color = mpDim) },
                    maxLines = 4,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = mpText,
                        unfocusedTextColor = mpText,
                        cursorColor = mpAccent,
                        focusedBorderColor = mpAccent,
                        unfocusedBorderColor = mpLine
                    )
                )
                // A blank draft does nothing. Otherwise the trimmed text is sent and the field is
                // cleared at once; on a refusal or a failed request the field gets the trimmed
                // text back and err shows why.
                TextButton(onClick = {
                    if (draft.isNotBlank()) {
                        val text = draft.trim()
                        draft = ""
                        // A new main-thread scope runs the suspend send from the click handler.
                        CoroutineScope(Dispatchers.Main).launch {
                            when (val sent = MpApi.dmSend(partnerId, text)) {
                                is ApiResult.Ok -> if (sent.data.ok) {
                                    // The sent message is appended unless a poll already brought
                                    // it. lastId stays, so the next poll still brings the
                                    // partner's messages sent before it. Ids in items are
                                    // LazyColumn keys and must stay unique.
                                    items = (items + sent.data.message).distinctBy { it.id }
                                } else { err = sent.data.error; draft = text }
                                is ApiResult.Fail -> { err = sent.message; draft = text }
                            }
                        }
                    }
                }) {
                    Text("Отправить", color = mpAccent)
                }
            }
        }
    }
}

/** Уведомление: кто, в какой теме, отрывок и время. */
@Composable
fun NotifItemRow(n: NotifItem, state: MutableState<ApiResult<NotifResp>?>) {
    // A null title falls back to the word for topic. A blank snippet is left out, so the row then
    // has two lines.
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text("${n.fromNick} · ${n.title ?: "тема"}", color = mpAccent,
            style = MaterialTheme.typography.bodyMedium)
        if (n.snippet.isNotBlank()) Text(n.snippet, color = mpText,
            style = MaterialTheme.typography.bodyMedium)
        // created is shown as given, with no formatting.
        Text(n.created, color = mpDim, style = MaterialTheme.typography.labelMedium)
    }
}

/** Беседа в списке ЛС: ник, последнее сообщение, непрочитанные. */
@Composable
fun DmListRow(d: DmListItem, onOpen: (DmListItem) -> Unit) {
    // An unread count of 0 or less passes null, so the row shows no count; an unread count of 3 is
    // passed as the text 3.
    MpListRow(
        title = d.nick, subtitle = d.last_body,
        value = if (d.unread > 0) d.unread.toString() else null,
        onClick = { onOpen(d) },
    )
}

/** Сообщение беседы: свои — справа акцентом, чужие — слева. */
@Composable
fun DmItemRow(m: DmItem) {
    // mine chooses the side and the colors: the user's own messages sit at the end edge on the
    // accent color with background-colored text, and others sit at the start edge on the panel
    // color.
    Box(Modifier.fillMaxWidth().padding(vertical = 3.dp),
        contentAlignment = if (m.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // The background comes before the padding in the chain, so the bubble color also covers
        // the inner padding.
        Text(m.body, color = if (m.mine) mpBg else mpText,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.background(if (m.mine) mpAccent else mpPanel, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp))
    }
}
