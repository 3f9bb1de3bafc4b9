/*
 * Shows the trips section: a list loaded from the server, a form for a new trip, and a trip card
 * with members, participation actions, invitations and route settings. TripsScreen picks one of
 * three screens from its own state: the form if creating is set, else the card if a trip id is
 * open, else the list. Each screen keeps its input, errors and messages in remembered
 * MutableState. Clicks and effects start server calls in coroutines, and the results are written
 * back into that state. The trip card hands its state holders to reloadTripDetail, which fills
 * them from the server, and to other helpers that take the same holders.
 */
package ru.fentatix.motopunkt

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpBad
import ru.fentatix.motopunkt.ui.mpBg
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpGood
import ru.fentatix.motopunkt.ui.mpLine
import ru.fentatix.motopunkt.ui.mpPanel
import ru.fentatix.motopunkt.ui.mpText

/** Поездки: список с сервера, новая поездка, карточка поездки с составом. */
@Composable
fun TripsScreen(onBack: () -> Unit, onOpenChat: (Int) -> Unit) {
    // The id of the trip whose card is shown; null shows the list or the form.
    var open by remember { mutableStateOf<Int?>(null) }
    var creating by remember { mutableStateOf(false) }
    // creating is checked before open, so if both are set the form wins. The early return keeps
    // the list's remember and LaunchedEffect out of composition, which is why its state starts
    // again as null after coming back.
    if (creating) return NewTripScreen(onBack = { creating = false })
    open?.let { id -> return TripDetailScreen(id, onBack = { open = null }, onOpenChat) }
    // Список перечитывается при каждом возврате к нему.
    val state = remember { mutableStateOf<ApiResult<MpApi.TripsResp>?>(null) }
    // Keyed on Unit, so this load runs once each time the list enters composition.
    LaunchedEffect(Unit) { state.value = MpApi.trips() }
    MpArrowScreen("Поездки", onBack, backArrowTextButton) {
        // The weight lets the list take the free height, so the create button below stays pinned
        // at the bottom.
        Box(Modifier.weight(1f)) {
            when (val s = state.value) {
                null -> Spinner()
                is ApiResult.Fail -> Text(s.message, color = mpDim, modifier = Modifier.padding(24.dp))
                is ApiResult.Ok -> LazyColumn {
                    // The server error line or the empty placeholder only precedes the rows; the
                    // rows below are added in every Ok case.
                    if (!s.data.ok) item { Text(s.data.error ?: "Поездки недоступны.", color = mpBad, modifier = Modifier.padding(16.dp)) }
                    else if (s.data.items.isEmpty()) item(content = noTripsPlaceholder)
                    // The value column shows the user's own status if it is known. If it is not, a
                    // closed trip shows "по приглашениям" and an open one shows nothing. For
                    // example, "invited" shows "приглашение".
                    items(s.data.items, key = { it.id }) { t ->
                        MpListRow(t.name, "${t.tripFrom} — ${t.tripTo} · ${t.organizer} · участников: ${t.members}",
                            statusText[t.myStatus] ?: if (t.open) null else "по приглашениям", onClick = { open = t.id })
                    }
                }
            }
        }
        Button(onClick = { creating = true }, modifier = Modifier.fillMaxWidth().padding(12.dp), colors = accentButton(),
            content = newTripButton)
    }
}

/** Статус участника поездки по-русски. */
private val statusText = mapOf("rider" to "еду", "invited" to "приглашение", "declined" to "отказ")

/** Новая поездка: название, описание, даты планирования и поездки, открытая или по приглашениям. */
@Composable
private fun NewTripScreen(onBack: () -> Unit) {
    // This scope belongs to the form, so a create request runs in it rather than in a new scope.
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val descr = remember { mutableStateOf("") }
    // Index order is fixed: 0 and 1 feed the planning row, and 2 and 3 feed the trip row. It is
    // also the argument order sent to tripCreate.
    val dates = remember { List(4) { mutableStateOf("") } }   // план с/по, поездка с/по
    // true means open; the two buttons below only flip this flag.
    var open by remember { mutableStateOf(true) }
    // busy disables the create button from the click until the server answers, so a second tap
    // cannot send a duplicate.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    MpArrowScreen("Новая поездка", onBack, newTripBackArrow) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item { TripField(name, tripNameLabel, Modifier.fillMaxWidth()) }
            item { TripField(descr, routeStartPaceLabel, Modifier.fillMaxWidth()) }
            item(content = planningDatesLabel)
            item { Row { TripField(dates[0], planFromLabel, Modifier.weight(1f)); TripField(dates[1], planToLabel, Modifier.weight(1f)) } }
            item(content = tripDatesLabel)
            item { Row { TripField(dates[2], tripFromLabel, Modifier.weight(1f)); TripField(dates[3], tripToLabel, Modifier.weight(1f)) } }
            item {
                Row(Modifier.padding(vertical = 8.dp)) {
                    // Выбранный режим — рамкой акцентом.
                    OutlinedButton(onClick = { open = true }, Modifier.weight(1f), border = BorderStroke(1.dp, if (open) mpAccent else mpLine),
                        content = openOutlinedButton)
                    // Its border is the mirror of the first button's, so exactly one of the two is
                    // accented.
                    OutlinedButton(onClick = { open = false }, Modifier.weight(1f), border = BorderStroke(1.dp, if (open) mpLine else mpAccent),
                        content = inviteOnlyOutlinedButton)
                }
            }
            item {
                Button(
                    onClick = {
                        busy = true; err = null
                        scope.launch {
                            // The dates are sent as typed, only trimmed. The client does not check
                            // their format.
                            val d = dates.map { it.value.trim() }
                            // On success onBack returns to the list, and the list loads again on
                            // entry, so the new trip appears there.
                            when (val r = MpApi.tripCreate(name.value.trim(), descr.value.trim(), d[0], d[1], d[2], d[3], open)) {
                                is ApiResult.Ok -> if (r.data.ok) onBack() else err = r.data.error ?: "Не удалось создать поездку."
                                is ApiResult.Fail -> err = r.message
                            }
                            // This runs after either outcome, so after a failure the button is
                            // usable again.
                            busy = false
                        }
                    },
                    enabled = !busy, modifier = Modifier.fillMaxWidth(), colors = accentButton(),
                ) { Text("Создать поездку") }
                // The error shows under the button until the next attempt clears it.
                err?.let { Text(it, color = mpBad, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}

/** Карточка поездки: даты, состав, участие или ответ на приглашение, приглашение по нику, маршрут, чат. */
@Composable
private fun TripDetailScreen(tripId: Int, onBack: () -> Unit, onOpenChat: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    // null means the card has not loaded yet.
    val state = remember { mutableStateOf<MpApi.TripFull?>(null) }
    val riders = remember { mutableStateOf<List<MpApi.TripMember>>(emptyList()) }
    // err is shared by the load, the invite and answer actions, and the membership buttons. The
    // latest failure replaces any earlier one.
    val err = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val nick = remember { mutableStateOf("") }
    // reload starts its own coroutine in the screen's scope and returns at once; it does not wait
    // for the answer.
    val reload = { reloadTripDetail(scope, tripId, state, riders, err) }
    LaunchedEffect(tripId) { reload() }
    // Приглашение и ответ на него: при успехе — сообщение и перечитывание, отказ сервера — в err.
    fun send(done: String, call: suspend () -> ApiResult<MpApi.MsgResp>) = scope.launch {
        // Both lines are cleared first, so only the outcome of this action stays visible.
        err.value = null; msg.value = null
        when (val r = call()) {
            is ApiResult.Ok -> if (r.data.ok) { msg.value = done; reload() } else err.value = r.data.error ?: "Не вышло"
            is ApiResult.Fail -> err.value = r.message
        }
    }
    val t = state.value
    MpArrowScreen(t?.name ?: "Поездка", onBack, tripDetailBackArrow) {
        // Until the trip arrives, a failed load shows its message instead of an endless spinner.
        if (t == null) err.value?.let { Text(it, color = mpBad, modifier = Modifier.padding(24.dp)) } ?: Spinner()
        else LazyColumn(Modifier.fillMaxSize()) {
            item {
                Column(Modifier.padding(16.dp)) {
                    if (t.description.isNotBlank()) Text(t.description, color = mpText)
                    Text("Организатор: ${t.organizer}", color = mpDim)
                    Text("Планирование: ${t.planFrom} — ${t.planTo}", color = mpDim)
                    Text("Поездка: ${t.tripFrom} — ${t.tripTo}", color = mpDim)
                    Text(if (t.open) "Открытая" else "По приглашениям", color = mpDim)
                }
            }
            item { MpSectionHeader("Участники") }
            // Rows are keyed by nick, so each nick must appear at most once among the members.
            items(riders.value, key = { it.nick }) { m ->
                MpListRow(m.nick, statusText[m.status] ?: m.status, if (m.role == "organizer") "организатор" else null, accent = false)
            }
            item {
                Column(Modifier.padding(16.dp)) {
                    // "rider" can leave and "invited" can accept or decline. Any other status,
                    // including none, gets the join button.
                    when (t.myStatus) {
                        "rider" -> OutlinedButton(onClick = { scope.launch { err.value = null; leaveTrip(t, onBack, err) } },
                            content = leaveTripOutlinedButton)
                        "invited" -> Row {
                            // On success send reloads the card, so myStatus and the member list
                            // update and the buttons switch.
                            Button(onClick = { send("Ты в составе поездки — добро пожаловать!") { MpApi.tripAnswer(t.id, true) } },
                                colors = accentButton(), content = acceptButton)
                            OutlinedButton(onClick = { send("Приглашение отклонено.") { MpApi.tripAnswer(t.id, false) } },
                                Modifier.padding(start = 8.dp), content = declineOutlinedButton)
                        }
                        else -> Button(onClick = { scope.launch { err.value = null; joinTrip(t, msg, scope, tripId, state, riders, err) } },
                            colors = accentButton(), content = acceptParticipationButton)
                    }
                    // Чат поездки открывается во вкладке «Чат».
                    OutlinedButton(onClick = { onOpenChat(t.id) }) { Text("Чат поездки", color = mpAccent) }
                    // Only one of the two lines usually shows, because send clears both before
                    // each action.
                    msg.value?.let { Text(it, color = mpGood, style = MaterialTheme.typography.bodyMedium) }
                    err.value?.let { Text(it, color = mpBad, style = MaterialTheme.typography.bodyMedium) }
                }
            }
            // Приглашать по нику может организатор.
            if (t.organizer == MpApi.nick) item {
                // The field keeps its text after sending, so a failed invite can be corrected and
                // sent again.
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    TripField(nick, nicknameLabel, Modifier.weight(1f))
                    // The nick is trimmed before sending. The server's answer decides whether the
                    // invite goes through.
                    TextButton(onClick = { send("Приглашение отправлено.") { MpApi.tripInvite(t.id, nick.value.trim()) } },
                        content = inviteButton)
                }
            }
            // A route change calls reload, which rereads the trip and can update routeKm in the
            // header.
            item { RouteBlock(t) { reload() } }
        }
    }
}

/** Маршрут поездки: четыре «избегать», живописный или быстрый профиль, пересчёт на сервере. */
@Composable
private fun RouteBlock(t: MpApi.TripFull, onChanged: () -> Unit) {
    // These toggles start off each time the block enters composition; they are not read back from
    // the trip.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    // The order matches the labels below and the arguments avoid[0] to avoid[3] passed on recount.
    val avoid = remember { List(4) { mutableStateOf(false) } }   // трассы, платные, паромы, грунт
    val scenic = remember { mutableStateOf(false) }
    Column(Modifier.padding(16.dp)) {
        // With no routeKm the header is just "Маршрут"; with 312 it reads "Маршрут: 312 км".
        Text("Маршрут" + (t.routeKm?.let { ": $it км" } ?: ""), color = mpText, style = MaterialTheme.typography.titleMedium)
        listOf("Без автомагистралей", "Без платных дорог", "Без паромов", "Без грунтовок").forEachIndexed { i, l -> RouteToggle(l, avoid[i]) }
        RouteToggle("Живописный (иначе быстрый)", scenic)
        // While busy is true the recount button stays disabled.
        Button(
            onClick = { scope.launch { routeBlockTripRoute(t, onChanged, busy, err, msg, avoid[0], avoid[1], avoid[2], avoid[3], scenic) } },
            enabled = !busy.value, modifier = Modifier.fillMaxWidth(), colors = accentButton(), content = recountRouteButton,
        )
        msg.value?.let { Text(it, color = mpGood, style = MaterialTheme.typography.bodyMedium) }
        err.value?.let { Text(it, color = mpBad, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
private fun RouteToggle(label: String, v: MutableState<Boolean>) {
    // The whole row is the click target. The Switch gets a null onCheckedChange, so it only shows
    // the value, and a tap is not handled twice.
    Row(Modifier.fillMaxWidth().toggleable(v.value) { v.value = it }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = mpText, modifier = Modifier.weight(1f))
        Switch(checked = v.value, onCheckedChange = null)
    }
}

/**
 * This field is bound straight to a MutableState the caller owns, so the caller reads the typed
 * value from the same holder.
 */
@Composable
private fun TripField(v: MutableState<String>, label: @Composable () -> Unit, modifier: Modifier) {
    // The padding comes after the caller's modifier, such as a weight. The end gap of 4 dp then
    // separates two fields placed side by side.
    OutlinedTextField(
        value = v.value, onValueChange = { v.value = it }, label = label, singleLine = true,
        modifier = modifier.padding(top = 8.dp, end = 4.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = mpText, unfocusedTextColor = mpText, cursorColor = mpAccent,
            focusedBorderColor = mpAccent, unfocusedBorderColor = mpLine,
        ),
    )
}

/**
 * The spinner fills the available space and centres itself, so it can stand in for a whole screen
 * body.
 */
@Composable
private fun Spinner() = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = mpAccent) }

/**
 * The same accent colours apply to every filled button in these screens.
 */
@Composable
private fun accentButton() = ButtonDefaults.buttonColors(containerColor = mpAccent, contentColor = mpBg)

/** Перечитать поездку и состав; отказ сервера — в err. */
fun reloadTripDetail(
    scope: CoroutineScope, tripId: Int, state: MutableState<MpApi.TripFull?>,
    riders: MutableState<List<MpApi.TripMember>>, err: MutableState<String?>,
) {
    // The load runs in the caller's scope and returns at once. A success replaces the trip and its
    // members but leaves err untouched, so callers clear err beforehand. A failure keeps the last
    // loaded trip on screen and only sets err.
    scope.launch {
        when (val r = MpApi.trip(tripId)) {
            is ApiResult.Ok -> if (r.data.ok) { state.value = r.data.trip; riders.value = r.data.members }
                else err.value = r.data.error ?: "Поездка недоступна."
            is ApiResult.Fail -> err.value = r.message
        }
    }
}
