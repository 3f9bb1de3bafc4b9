/*
 * Builds the forum tab as three levels held in ForumRoot state: the section list, the topics of
 * one section, and one topic with its posts. Opening a topic takes priority over the open section,
 * and each level's back action clears its own state variable. TopicScreen loads the first page
 * through a reload task and then watches the scroll position to request further pages via
 * loadMore, which appends only posts whose ids are not yet loaded. The new-topic and reply dialogs
 * launch their sends in a coroutine scope, then reload the owning list. Guests get the gate
 * instead of every write action.
 */
package ru.fentatix.motopunkt

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpBad
import ru.fentatix.motopunkt.ui.mpBg
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpPanel
import ru.fentatix.motopunkt.ui.mpText

/** Вкладка «Форум»: разделы форума и клубные разделы; открытые раздел и тема — уровни для «назад». */
@Composable
fun ForumRoot() {
    // Null shows the section list; a value renders TopicsScreen in its place.
    var section by remember { mutableStateOf<SectionDto?>(null) }
    // Checked before section, so a topic covers the topic list; clearing it goes back to the
    // still-open section, not to the root.
    var topicId by remember { mutableStateOf<Int?>(null) }
    // Null means the sections request has not answered yet, and a loading row is shown.
    val state = remember { mutableStateOf<ApiResult<MpApi.SectionsResp>?>(null) }
    // Stays null for a guest or when me() fails, and that only hides the club sections.
    var me by remember { mutableStateOf<MeUser?>(null) }
    // Перечитываем при входе/выходе: клубные разделы — только у вошедшего.
    LaunchedEffect(GuestGate.authTick) {
        state.value = MpApi.sections()
        // Any failure of me() is reduced to null here, with no message shown.
        me = if (GuestGate.isGuest) null else (MpApi.me() as? ApiResult.Ok)?.data?.user
    }
    // These returns sit after the state and the effect, so the loaded section list survives while
    // a deeper level is shown and reappears without a new request.
    topicId?.let { TopicScreen(it) { topicId = null }; return }
    section?.let { TopicsScreen(it, openTopic = { id -> topicId = id }, onBack = { section = null }); return }
    val open: (SectionDto) -> Unit = { section = it }
    // Клубный раздел — тот же SectionDto, подпись — имя клуба.
    val clubSections = me?.clubs.orEmpty().flatMap { c -> c.sections.map { c.name to SectionDto(it.id, it.slug, it.title, null, it.counter) } }
    LazyColumn(Modifier.fillMaxSize()) {
        item { Text("Форум", color = mpText, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp)) }
        // Each of the three states of the sections request gets its own rows under the heading.
        when (val s = state.value) {
            null -> item(content = loadingRowLambda)
            is ApiResult.Fail -> item { Text(s.message, color = mpDim, modifier = Modifier.padding(16.dp)) }
            is ApiResult.Ok -> items(s.data.items) { sec ->
                MpListRow(sec.title, sec.descr ?: "", sec.counter.toString(), onClick = SectionOpenAction(open, sec))
            }
        }
        // The heading appears only when at least one club section exists.
        if (clubSections.isNotEmpty()) item(content = clubSectionsTitleLambda)
        // Each pair splits into the club name, shown as the subtitle, and the section that is
        // opened.
        items(clubSections) { (club, sec) -> MpListRow(sec.title, club, sec.counter.toString(), onClick = SectionOpenAction(open, sec)) }
    }
}

/** Темы раздела; гость вместо новой темы получает гейт. */
@Composable
fun TopicsScreen(section: SectionDto, openTopic: (Int) -> Unit, onBack: () -> Unit) {
    // Null while loading; it is later replaced by the Ok or Fail result of loadTopics.
    val state = remember { mutableStateOf<ApiResult<TopicsResp>?>(null) }
    var newOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on the slug only, so a new SectionDto with the same slug does not trigger a reload.
    LaunchedEffect(section.slug) { loadTopics(section, state) }
    MpSubScreen(section.title, onBack) {
        // A guest never opens the dialog; only a signed-in user sets newOpen.
        TextButton(onClick = { if (GuestGate.isGuest) GuestGateAsk() else newOpen = true }) { Text("＋ Новая тема", color = mpAccent) }
        when (val s = state.value) {
            null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = mpAccent) }
            is ApiResult.Fail -> Text(s.message, color = mpDim, modifier = Modifier.padding(24.dp))
            is ApiResult.Ok -> {
                val list = s.data.items
                // The row builder is made from the current list, so every new Ok result gives a
                // new one.
                val row = TopicListItemContent(list) { TopicOpenAction(openTopic, it)() }
                LazyColumn(Modifier.fillMaxSize()) {
                    // An empty section still gets the placeholder and the trailing spacer.
                    if (list.isEmpty()) item { Text("В разделе пока нет тем.", color = mpDim, modifier = Modifier.padding(24.dp)) }
                    // The key argument maps each index to the topic id, which lets Compose keep
                    // item state across reloads. LazyColumn requires these keys to be unique.
                    items(list.size, TopicItemsKey({ (it as TopicDto).id }, list), TopicItemsContentType(TopicItemsDefaultKey, list)) { i -> row(this, i) }
                    item(content = spacerItemLambda)
                }
            }
        }
    }
    // The dialog is closed before the reload, and the reload runs in this screen's scope, so it is
    // not cancelled when the dialog leaves composition.
    if (newOpen) NewTopicDialog(section, onDismiss = { newOpen = false }) {
        newOpen = false
        scope.launch { loadTopics(section, state) }
    }
}

@Composable
private fun NewTopicDialog(section: SectionDto, onDismiss: () -> Unit, onCreated: () -> Unit) {
    // These states live only while the dialog is composed; closing it drops the typed title and
    // text.
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = mpPanel,
        confirmButton = {
            // busy ставится здесь, newTopicDialogSubmit его только снимает.
            Button(enabled = !busy.value, onClick = {
                busy.value = true; err.value = null
                scope.launch { newTopicDialogSubmit(section, onCreated, title, body, busy, err) }
            }) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelTextLambda) },
        title = { Text("Новая тема") },
        text = {
            Column {
                // The title is kept to one line, while the text field below starts at three lines.
                OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = titleLabelLambda, singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = topicTextLabelLambda, minLines = 3)
                // Set by newTopicDialogSubmit; the confirm button clears it before each new
                // attempt.
                err.value?.let { Text(it, color = mpBad, style = MaterialTheme.typography.labelMedium) }
            }
        },
    )
}

/** Тема: шапка и посты постранично; ответ, цитата, голоса; гостю — «Войти, чтобы участвовать». */
@Composable
fun TopicScreen(topicId: Int, onBack: () -> Unit) {
    // Shared by the reload (scroll to top), the paging watcher (last visible index) and the
    // LazyColumn that renders the posts.
    val listState = rememberLazyListState()
    val state = remember { mutableStateOf<ApiResult<TopicResp>?>(null) }
    // Held apart from state so later pages can be appended without fetching the topic header
    // again.
    val posts = remember { mutableStateOf<List<PostDto>>(emptyList()) }
    // The count of posts the server still holds past the loaded ones; zero or less stops loadMore.
    val postsLeft = remember { mutableStateOf(0) }
    // Lets topicScreenReload scroll to the top only on the first successful load.
    val firstLoad = remember { mutableStateOf(true) }
    // Guards against overlapping page requests and also adds the loading row at the bottom of the
    // list.
    val loadingMore = remember { mutableStateOf(false) }
    val replyTo = remember { mutableStateOf<Int?>(null) }
    val replyOpen = remember { mutableStateOf(false) }
    // The second element is what the reply dialog title shows as the quoted label.
    val quote = remember { mutableStateOf<Triple<Int, String, String>?>(null) }
    // One error slot shared by the header vote, the post rows and the bottom bar.
    val err = remember { mutableStateOf<String?>(null) }
    // Загрузки темы двигают список (scrollToItem), поэтому идут на главном потоке.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val guest = GuestGate.isGuest
    // Keyed on topicId only, so opening another topic reloads it, while recompositions do not.
    LaunchedEffect(topicId) { withContext(Dispatchers.Main) { TopicReloadTask(topicId, listState, state, posts, postsLeft, firstLoad).run() } }
    // Сколько пунктов осталось до конца списка; перезапуск после каждой страницы, чтобы короткий
    // список догружался дальше.
    LaunchedEffect(topicId, posts.value.size) {
        // Example: 25 items in total with index 20 last visible gives 25 − 1 − 20 = 4. Before the
        // first layout nothing is visible, and Int.MAX_VALUE keeps the collector from loading
        // early. snapshotFlow emits only when the number changes.
        snapshotFlow { listState.layoutInfo.let { li -> li.visibleItemsInfo.lastOrNull()?.let { li.totalItemsCount - 1 - it.index } ?: Int.MAX_VALUE } }
            .collect(TopicLoadCollector(scope, listState, topicId, loadingMore, postsLeft, posts))
    }
    // System back does the same as the arrow in the top bar.
    BackHandler(onBack = onBack)
    // Null while loading, on a failed request, or when the server answered with ok false.
    val topic = (state.value as? ApiResult.Ok)?.data?.takeIf { it.ok }?.topic
    // Opens the dialog without replyTo or quote, so the reply goes to the topic itself.
    val openReply = { replyOpen.value = true }
    Scaffold(
        topBar = {
            Surface(color = mpPanel, shadowElevation = 2.dp) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack, content = backIconLambda)
                    Text(topic?.title ?: "Тема", color = mpText, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        },
        bottomBar = if (topic == null) emptyComposable else { {
            Column(Modifier.background(mpPanel).padding(8.dp)) {
                err.value?.let { Text(it, color = mpBad, style = MaterialTheme.typography.labelMedium) }
                Button(onClick = if (guest) GuestGateAsk else openReply, Modifier.fillMaxWidth(),
                    content = if (guest) loginToJoinTextLambda else writeToTopicTextLambda)
            }
        } },
        containerColor = mpBg,
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // An Ok reply with no topic shows the server's error, or a fallback text when that is
            // null.
            when (val s = state.value) {
                null -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = mpAccent)
                is ApiResult.Fail -> Text(s.message, color = mpDim, modifier = Modifier.padding(24.dp))
                is ApiResult.Ok -> if (topic == null) Text(s.data.error ?: "Тема недоступна.", color = mpDim, modifier = Modifier.padding(24.dp))
                else {
                    val list = posts.value
                    // Built once per list and shared by every row, together with the reply, quote
                    // and error states.
                    val row = TopicItemContent(list, guest, replyTo, replyOpen, err, quote)
                    LazyColumn(Modifier.fillMaxSize(), listState) {
                        // The header is item 0 and is followed by the posts, the optional loader
                        // and the spacer; all of them count in totalItemsCount above.
                        item { TopicHead(topic, guest, err, openReply) }
                        // Keys come from post ids; loadMore drops ids it already has, which keeps
                        // these keys unique.
                        items(list.size, TopicItemsKey({ (it as PostDto).id }, list), TopicItemsContentType(NullItemFunction, list)) { i -> row(this, i) }
                        // Shown only while a page is in flight.
                        if (loadingMore.value) item(content = loadingRowLambda)
                        item(content = spacerItemLambda)
                    }
                }
            }
        }
    }
    // The dialog receives the screen scope, so a send can outlive the dialog. onClose also clears
    // replyTo and quote, so the next reply starts as a plain topic reply.
    if (replyOpen.value) ReplyDialog(topicId, quote.value, replyTo.value, scope,
        onClose = { replyOpen.value = false; replyTo.value = null; quote.value = null },
        reload = { loadAndScrollTopic(topicId, listState, state, posts, postsLeft, firstLoad) })
}

/** Шапка темы: раздел и дата, автор (тап — ответ в тему), текст и голос за тему. */
@Composable
private fun TopicHead(t: TopicFullDto, guest: Boolean, err: MutableState<String?>, onAuthor: () -> Unit) {
    // Keyed on the topic id, so reloading the same topic keeps the local vote count and does not
    // reseed it from t.votes.
    val votes = remember(t.id) { mutableStateOf(t.votes) }
    val myVote = remember(t.id) { mutableStateOf(t.myVote) }
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(12.dp)) {
        // Example: section "S", created null, 10 views gives "S · просмотров: 10"; blank parts are
        // dropped before joining.
        Text(listOf(t.sectionTitle, t.created ?: "", "просмотров: ${t.views}").filter { it.isNotBlank() }.joinToString(" · "),
            color = mpDim, style = MaterialTheme.typography.labelMedium)
        // A guest tapping the author gets the gate; anyone else opens a topic reply.
        t.author?.let { AuthorLine(it, if (guest) GuestGateAsk else onAuthor) }
        Spacer(Modifier.height(6.dp))
        PostBody(t.body)
        // Guests see neither the vote button nor the count.
        if (!guest) Row(verticalAlignment = Alignment.CenterVertically) {
            // Launched in the header's own scope, with the local count, the current vote and the
            // shared error passed to topicVote.
            IconButton(onClick = { scope.launch { topicVote(t.id, votes, myVote, err) } }) { LocalVoteIcon(myVote)() }
            Text(votes.value.toString(), color = mpDim, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Ответ в тему (или на пост, или с цитатой); фото грузится сразу и встаёт в текст картинкой. */
@Composable
private fun ReplyDialog(
    topicId: Int, quote: Triple<Int, String, String>?, replyTo: Int?, scope: CoroutineScope,
    onClose: () -> Unit, reload: suspend () -> Unit,
) {
    val ctx = LocalContext.current
    val body = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // GetContent gives null when the picker is cancelled, and then nothing happens. The uploaded
    // value s is added as an image on a new line. trim drops the leading newline when the body is
    // empty: "" gives "![](s)", while "Hi" gives "Hi\n![](s)".
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { photoPickerUpload(ctx, uri, { body.value = (body.value + "\n![]($it)").trim() }, err) }
    }
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = mpPanel,
        confirmButton = {
            // Пустой ответ не отправляется. Отправка — в scope экрана: диалог закрывается до перезагрузки темы.
            Button(enabled = !busy.value && body.value.isNotBlank(), onClick = {
                busy.value = true; err.value = null
                scope.launch { replyDialogSend(topicId, quote, replyTo, onClose, reload, body, busy, err) }
            }) { Text("Отправить") }
        },
        dismissButton = { TextButton(onClick = onClose, content = cancelDialogTextLambda) },
        title = { Text(quote?.let { "Ответ с цитатой: ${it.second}" } ?: replyTo?.let { "Ответ на #$it" } ?: "Ответ в тему") },
        text = {
            Column {
                OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = messageLabelLambda, minLines = 3)
                // The picker is limited to image MIME types.
                TextButton(onClick = { pick.launch("image/*") }) { Text("📷 Фото", color = mpAccent) }
                err.value?.let { Text(it, color = mpBad, style = MaterialTheme.typography.labelMedium) }
            }
        },
    )
}

/** Первая страница темы: тема, посты и остаток; при первой загрузке список встаёт в начало. */
suspend fun topicScreenReload(
    topicId: Int,
    listState: LazyListState,
    state: MutableState<ApiResult<TopicResp>?>,
    posts: MutableState<List<PostDto>>,
    postsLeft: MutableState<Int>,
    firstLoad: MutableState<Boolean>,
) {
    // The second argument is the number of posts already held, so 0 asks for the first page.
    val r = MpApi.topic(topicId, 0)
    // Stored even on failure so the screen shows the error; in that case posts and postsLeft keep
    // their old values.
    state.value = r
    if (r is ApiResult.Ok && r.data.ok) {
        // Replaces every loaded post, including pages added by loadMore.
        posts.value = r.data.posts
        postsLeft.value = r.data.postsLeft
        // Later successful reloads leave the scroll position alone.
        if (firstLoad.value) { firstLoad.value = false; listState.scrollToItem(0) }
    }
}

/** Следующая страница постов; не грузит, пока идёт прошлая загрузка или постов не осталось. */
suspend fun loadMore(
    listState: LazyListState,
    topicId: Int,
    loadingMore: MutableState<Boolean>,
    postsLeft: MutableState<Int>,
    posts: MutableState<List<PostDto>>,
) {
    // There is no suspension point between this check and setting the flag, so two coroutines on
    // the main thread cannot both pass it.
    if (loadingMore.value || postsLeft.value <= 0) return
    loadingMore.value = true
    // Example: with 20 posts loaded, the request starts at 20.
    val r = MpApi.topic(topicId, posts.value.size)
    if (r is ApiResult.Ok && r.data.ok) {
        // Example: loaded ids 1–20 and a page [20, 21, 22] append only 21 and 22.
        val known = posts.value.map { it.id }.toSet()
        posts.value = posts.value + r.data.posts.filter { it.id !in known }
        postsLeft.value = r.data.postsLeft
    }
    // Cleared on failure as well, so the next scroll retries while postsLeft stays unchanged.
    loadingMore.value = false
}

/** Карточка темы в списке раздела. */
@Composable
fun TopicCardContent(t: TopicDto) {
    Column(Modifier.padding(12.dp)) {
        Row {
            // Only the exact value 1 marks a pinned topic.
            if (t.pinned == 1) Text("📌 ", color = mpAccent)
            Text(t.title, color = mpText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
        }
        Text(
            listOfNotNull(t.author, t.updated ?: t.created, "ответов: ${t.replies}", "просмотров: ${t.views}")
                .filter { it.isNotBlank() }.joinToString(" · "),
            color = mpDim, style = MaterialTheme.typography.labelMedium,
        )
        // Shown only for a positive unread count.
        if (t.unread > 0) Text("новых: ${t.unread}", color = mpAccent, style = MaterialTheme.typography.labelMedium)
    }
}
