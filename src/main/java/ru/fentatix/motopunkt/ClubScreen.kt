/*
 * Shows the club list and a club's detail page, and lets the user join a club or open its
 * sections. ClubsScreen loads the list once and, when a row is tapped, stores that club's slug and
 * draws ClubDetailScreen in its place. The detail screen loads its own data by slug. From there a
 * club section opens TopicsScreen, built from a SectionDto made out of the club section's fields.
 * Each screen keeps a nullable ApiResult where null means loading, Fail shows its message and Ok
 * is checked for its own ok flag.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpBad
import ru.fentatix.motopunkt.ui.mpBg
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpGood
import ru.fentatix.motopunkt.ui.mpPanel

/**
 * Maps a club role code to its display label; pastPresident only changes the "member" label, and
 * any unknown code is returned unchanged, so "guest" stays "guest".
 */
fun roleRuFull(r: String, pastPresident: Boolean = false): String =
    when (r) {
        "president" -> "Президент"
        "member" -> if (pastPresident) "Патч (бывший Президент)" else "Патч"
        "officer" -> "Офицер"
        else -> r
    }

// --- clubs list ----------------------------------------------------------

@Composable
fun ClubsScreen() {
    // Needed because the load below runs only once, so returning from a club must start the reload
    // in this scope.
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<ApiResult<ClubsResp>?>(null) }
    // Slug of the opened club; while non-null the detail screen replaces the list.
    var detail by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this runs once and stays in composition even while the detail screen is
    // shown; it does not fire again on return.
    LaunchedEffect(Unit) { state = MpApi.clubs() }

    // onBack clears the slug and refetches the list; state is not reset to null, so the old list
    // stays visible until the new result arrives.
    detail?.let { slug ->
        ClubDetailScreen(slug, onBack = {
            detail = null
            scope.launch { state = MpApi.clubs() }
        })
        // Skips the list entirely while a club is open.
        return
    }

    Column(Modifier.fillMaxSize().background(mpBg)) {
        Surface(color = mpPanel, shadowElevation = 2.dp, content = ComposableSingletonsClubScreens.clubsTitle)
        when (val st = state) {
            null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = mpAccent)
            }
            is ApiResult.Fail -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(st.message, color = mpDim)
            }
            is ApiResult.Ok -> {
                // A delivered response can still carry ok = false, which gets a generic message
                // rather than the list.
                if (!st.data.ok) {
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text("Сервер вернул ошибку.", color = mpDim)
                    }
                } else LazyColumn(Modifier.fillMaxSize()) {
                    // With no clubs the column holds only this placeholder row, since items() over
                    // an empty list adds nothing.
                    if (st.data.items.isEmpty()) item {
                        Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                            Text("Клубов на сервере пока нет.", color = mpDim)
                        }
                    }
                    // Slugs serve as lazy keys, so each must be unique within the list.
                    items(st.data.items, key = { it.slug }) { c ->
                        ClubListRow(c) { detail = it }
                    }
                }
            }
        }
    }
}

// --- club detail ---------------------------------------------------------

@Composable
fun ClubDetailScreen(slug: String, onBack: () -> Unit) {
    var state by remember { mutableStateOf<ApiResult<ClubDetailDto>?>(null) }
    // When set, the whole screen is replaced by that section's topic list.
    var openSection by remember { mutableStateOf<ClubSectionDto?>(null) }
    // Join result: the server reply or the failure text, shown under the button. It is never sent
    // as the join message; the request goes without one.
    var msg by remember { mutableStateOf<String?>(null) }
    // Becomes true after a successful join request, hiding the button for the rest of this
    // screen's life.
    var joinSent by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on slug, so a different club triggers a fresh load.
    LaunchedEffect(slug) { state = MpApi.clubDetail(slug) }

    // вход в клубный раздел переиспользует обычный список тем форума.
    // «Назад» отсюда возвращает в клуб.
    // Открытая тема раздела; «Назад» возвращает к списку тем раздела.
    var openTopic by remember { mutableStateOf<Int?>(null) }
    openSection?.let { sec ->
        val forumSection = SectionDto(sec.id, sec.slug, sec.title, null, sec.counter)
        openTopic?.let { TopicScreen(it, onBack = { openTopic = null }); return }
        // Back only clears openSection; the club data already loaded is kept and not refetched.
        TopicsScreen(forumSection, openTopic = { openTopic = it }, onBack = { openSection = null })
        return
    }

    // Falls back to a generic title while loading or on failure.
    val title = (state as? ApiResult.Ok)?.data?.club?.name
    MpSubScreen(title ?: "Клуб", onBack) {
        when (val st = state) {
            null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = mpAccent)
            }
            is ApiResult.Fail -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(st.message, color = mpDim)
            }
            is ApiResult.Ok -> {
                if (!st.data.ok) {
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        // Uses the server's error text when present.
                        Text(st.data.error ?: "Клуб недоступен.", color = mpDim)
                    }
                } else {
                    // Relies on club being present whenever ok is true; a null here throws.
                    val c = st.data.club!!
                    LazyColumn(Modifier.fillMaxSize()) {
                    item {
                        Card(Modifier.fillMaxWidth().padding(12.dp),
                            colors = CardDefaults.cardColors(containerColor = mpPanel)) {
                            Column(Modifier.padding(14.dp)) {
                                if (c.motto.isNotBlank()) Text("«${c.motto}»",
                                    color = mpAccent, style = MaterialTheme.typography.titleMedium)
                                if (c.description.isNotBlank()) {
                                    Spacer(Modifier.height(4.dp))
                                    Text(c.description, style = MaterialTheme.typography.bodyMedium)
                                }
                                Spacer(Modifier.height(6.dp))
                                // A missing president shows as a dash.
                                Text("Президент: ${c.president ?: "—"} · " +
                                    "члены: ${c.members} · темы: ${c.topics}",
                                    style = MaterialTheme.typography.labelMedium)
                                c.myRole?.let {
                                    // Own role is labelled without the past-president variant.
                                    Text("Ты в клубе: ${roleRuFull(it)}", color = mpAccent,
                                        style = MaterialTheme.typography.labelMedium)
                                }
                                // Any status other than "active" shows a notice: "frozen" gets its
                                // own text, every other value reads as dissolved.
                                if (c.status != "active") Text(
                                    if (c.status == "frozen") "Клуб заморожен администрацией."
                                    else "Клуб распущен.",
                                    color = mpBad, style = MaterialTheme.typography.bodyMedium,
                                )
                                Spacer(Modifier.height(8.dp))
                                // вступить (только без роли в клубе, клуб активен)
                                if (c.myRole == null && c.status == "active" && !joinSent) {
                                    // Offered only to users with no role in an active club who
                                    // have not yet sent a request; guests get GuestGate.ask
                                    // instead of a request.
                                    Button(
                                        onClick = {
                                            if (GuestGate.isGuest) GuestGate.ask() else scope.launch {
                                                // On Ok the button disappears and the server message
                                                // is shown; on Fail only the error is shown, so the
                                                // button stays for another try.
                                                when (val m = MpApi.clubJoin(c.slug, null)) {
                                                    is ApiResult.Ok -> {
                                                        joinSent = true
                                                        msg = m.data.result
                                                    }
                                                    is ApiResult.Fail -> msg = m.message
                                                }
                                            }
                                        },
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = mpAccent, contentColor = mpBg),
                                    ) {
                                        // Label priority: an invitation wins over the approval
                                        // policy, so an invited user in an approval club sees the
                                        // invitation label.
                                        Text(
                                            if (c.invited) "Вступить (тебя пригласили)"
                                            else if (c.joinPolicy == "approval") "Подать заявку"
                                            else "Вступить в клуб",
                                        )
                                    }
                                }
                                // Any join result or error appears here, below the button.
                                msg?.let {
                                    Spacer(Modifier.height(6.dp))
                                    Text(it, color = mpGood, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }
                    }
                    // разделы — каждый ведёт в обычный форум-список тем
                    if (st.data.sections.isNotEmpty()) item {
                        // The header appears only if the club has sections.
                        MpSectionHeader("Разделы клуба")
                    }
                    // Tapping a section stores it in openSection, which switches the screen to its
                    // topics.
                    items(st.data.sections, key = { it.slug }) { sec ->
                        MpListRow(
                            title = sec.title, subtitle = "", value = null,
                            onClick = { openSection = sec },
                        )
                    }
                    // состав (ник + роль, как читается клубная роль)
                    item { MpSectionHeader("Состав пикабушки") }
                    // Members are keyed by nick, so nicks must be unique; the subtitle passes
                    // pastPresident so former presidents get their label.
                    items(st.data.members, key = { it.nick }) { m ->
                        MpListRow(
                            title = m.nick,
                            subtitle = roleRuFull(m.role, pastPresident = m.past_president == 1),
                            value = null, accent = false,
                        )
                    }
                    // Bottom padding after the last member row.
                    item { Spacer(Modifier.height(30.dp)) }
                }
                }
            }
        }
    }
}

/** Строка клуба: название, девиз, число членов; тап отдаёт slug. */
@Composable
fun ClubListRow(c: ClubListItem, onOpen: (String) -> Unit) {
    MpListRow(
        title = c.name,
        subtitle = c.motto.ifBlank { c.description },
        value = "${c.members} чел.",
        onClick = { onOpen(c.slug) },
    )
}
