package ru.fentatix.motopunkt

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpText

@Composable
fun ForumRoot() {
    Text("Форум", color = mpText, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
}

@Composable
fun TopicsScreen(section: SectionDto, openTopic: (Int) -> Unit, onBack: () -> Unit) {
    MpSubScreen(section.title, onBack) {}
}

@Composable
fun TopicScreen(topicId: Int, onBack: () -> Unit) {
    MpSubScreen("Тема", onBack) {}
}

/** Первая страница темы: тема, посты и остаток; при первой загрузке список встаёт в начало. */
suspend fun topicScreenReload(
    topicId: Int,
    listState: LazyListState,
    state: MutableState<ApiResult<TopicResp>>,
    posts: MutableState<List<PostDto>>,
    postsLeft: MutableState<Int>,
    firstLoad: MutableState<Boolean>,
) {
    val r = MpApi.topic(topicId, 0)
    state.value = r
    if (r is ApiResult.Ok && r.data.ok) {
        posts.value = r.data.posts
        postsLeft.value = r.data.postsLeft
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
    if (loadingMore.value || postsLeft.value <= 0) return
    loadingMore.value = true
    val r = MpApi.topic(topicId, posts.value.size)
    if (r is ApiResult.Ok && r.data.ok) {
        val known = posts.value.map { it.id }.toSet()
        posts.value = posts.value + r.data.posts.filter { it.id !in known }
        postsLeft.value = r.data.postsLeft
    }
    loadingMore.value = false
}

/** Карточка темы в списке раздела. */
@Composable
fun TopicCardContent(t: TopicDto) {
    Column(Modifier.padding(12.dp)) {
        Row {
            if (t.pinned == 1) Text("📌 ", color = mpAccent)
            Text(t.title, color = mpText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
        }
        Text(
            listOfNotNull(t.author, t.updated ?: t.created, "ответов: ${t.replies}", "просмотров: ${t.views}")
                .filter { it.isNotBlank() }.joinToString(" · "),
            color = mpDim, style = MaterialTheme.typography.labelMedium,
        )
        if (t.unread > 0) Text("новых: ${t.unread}", color = mpAccent, style = MaterialTheme.typography.labelMedium)
    }
}
