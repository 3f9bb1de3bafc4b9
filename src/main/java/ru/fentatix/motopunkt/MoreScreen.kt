/*
 * Shows the More tab menu. One saveable key chooses which sub-screen replaces it, and each
 * sub-screen's back action clears that key. Rows that need an account send guests to the gate, and
 * the theme rows switch ThemeState directly. The profile screen fills its fields from me(), then
 * saves through saveProfileSettings or replaces the avatar through pickAvatar, with both sharing
 * busy, error and message states. The notification settings screen loads a map of server values,
 * and saveNotifySetting swaps in the full map the server returns after each change.
 */
package ru.fentatix.motopunkt

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.fentatix.motopunkt.ui.ThemeMode
import ru.fentatix.motopunkt.ui.ThemeState
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpBad
import ru.fentatix.motopunkt.ui.mpBg
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpGood
import ru.fentatix.motopunkt.ui.mpLine
import ru.fentatix.motopunkt.ui.mpText

/** Вкладка «Ещё»: меню под-экранов; строки, которым нужен аккаунт, гостя ведут в гейт. */
@Composable
fun MoreScreen(onLogout: () -> Unit, onOpenChat: (Int) -> Unit) {
    val ctx = LocalContext.current
    // rememberSaveable keeps the open sub-screen across activity recreation; null shows the menu.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    var me by remember { mutableStateOf<MeUser?>(null) }
    // A local copy that drives the check mark; it is updated together with ThemeState on each tap.
    var mode by remember { mutableStateOf(ThemeState.mode) }
    // Read once per composition; the effect below uses this captured value.
    val guest = GuestGate.isGuest
    // Свой профиль перечитывается при каждой смене входа.
    LaunchedEffect(GuestGate.authTick) { me = if (guest) null else (MpApi.me() as? ApiResult.Ok)?.data?.user }
    val back = { open = null }
    // Each branch renders its screen and returns. Only "clubs" gets a BackHandler here, because
    // ClubsScreen takes no back callback.
    when (open) {
        "profile" -> return ProfileScreen(back)
        "notif" -> return NotificationsScreen(back)
        "notify" -> return NotifySettingsScreen(back)
        "dm" -> return DmScreen(back)
        "clubs" -> { BackHandler(onBack = back); return ClubsScreen() }
        "market" -> return MarketScreen(back)
        "trips" -> return TripsScreen(back, onOpenChat)
    }
    // Строка для участников: гость получает «Вход для участников».
    fun member(key: String) = { if (guest) GuestGate.ask() else open = key }
    LazyColumn(Modifier.fillMaxSize().background(mpBg)) {
        // Falls back from the nick in me() to MpApi.nick, then to an empty header while me is
        // loading or missing.
        item { MpSectionHeader(if (guest) "Гость" else me?.nick ?: MpApi.nick ?: "") }
        item { MpListRow("Профиль", "Имя, город, подпись, аватарка", null, onClick = member("profile")) }
        item { MpListRow("Уведомления", "Ответы и упоминания", null, onClick = member("notif")) }
        item { MpListRow("Настройки уведомлений", "Что присылать", null, onClick = member("notify")) }
        item { MpListRow("Личные сообщения", "Диалоги с участниками", null, onClick = member("dm")) }
        item { MpSectionHeader("Сообщество") }
        // Clubs and the market open for guests too.
        item { MpListRow("Клубы", "Клубы и их разделы", null, onClick = { open = "clubs" }) }
        item { MpListRow("Барахолка", "Объявления", null, onClick = { open = "market" }) }
        // Hidden unless me reports trips as enabled, so it is always hidden for guests.
        if (me?.tripsEnabled == true) item { MpListRow("Поездки", "Совместные поездки", null, onClick = { open = "trips" }) }
        item { MpSectionHeader("Тема оформления") }
        items(ThemeMode.entries) { m ->
            MpListRow(m.label, "", if (m == mode) "✓" else null, accent = m == mode,
                onClick = { ThemeState.setMode(ctx, m); mode = m })
        }
        // Only signed-in users see the logout row.
        if (!guest) item { Spacer(Modifier.height(12.dp)); MpListRow("Выйти", "", null, onClick = onLogout) }
    }
}

/** Профиль: имя, город и подпись (сохраняются saveProfileSettings), аватарка (pickAvatar). */
@Composable
private fun ProfileScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val realName = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val signature = remember { mutableStateOf("") }
    val avatar = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    // Runs once; on failure the fields stay empty and only the error is shown.
    LaunchedEffect(Unit) {
        when (val r = MpApi.me()) {
            is ApiResult.Ok -> fillFromMe(realName, city, signature, avatar, r.data.user)
            is ApiResult.Fail -> err.value = r.message
        }
    }
    // A cancelled picker gives null and changes nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickAvatar(ctx, uri, busy, err, msg, realName, city, signature, avatar) }
    }
    MpSubScreen("Профиль", onBack) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // The avatar is a path appended to MpApi.base; a blank value shows no image.
            if (avatar.value.isNotBlank()) AsyncImage(model = MpApi.base + avatar.value, contentDescription = "аватарка",
                modifier = Modifier.size(72.dp).clip(CircleShape))
            // Disabled while a save or avatar upload is running.
            OutlinedButton(onClick = { pick.launch("image/*") }, enabled = !busy.value) { Text("Сменить аватарку", color = mpAccent) }
            ProfileField(realName, "Настоящее имя")
            ProfileField(city, "Город")
            ProfileField(signature, "Подпись")
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = { scope.launch { saveProfileSettings(busy, err, msg, realName, city, signature) } },
                enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = mpAccent, contentColor = mpBg),
            ) { Text("Сохранить") }
            // The success and error texts can both be visible, since each helper sets them on its
            // own.
            msg.value?.let { Text(it, color = mpGood, style = MaterialTheme.typography.bodyMedium) }
            err.value?.let { Text(it, color = mpBad, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

@Composable
private fun ProfileField(v: MutableState<String>, label: String) {
    // The field writes straight into the caller's state, so the caller reads edits from the same
    // object.
    OutlinedTextField(
        value = v.value, onValueChange = { v.value = it }, label = { Text(label) },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = mpText, unfocusedTextColor = mpText, cursorColor = mpAccent,
            focusedBorderColor = mpAccent, unfocusedBorderColor = mpLine,
            focusedLabelColor = mpAccent, unfocusedLabelColor = mpDim,
        ),
    )
}

/** Ключи настроек уведомлений и их подписи. */
private val notifyKeys = listOf(
    "notify_reply" to "Ответы в моих темах",
    "notify_quote" to "Цитаты и упоминания",
    "notify_dm" to "Личные сообщения",
    "notify_auto_sub" to "Подписываться на темы, где я отвечаю",
    "news" to "Новости сообщества",
)

/** Настройки уведомлений: флажки NotificationSettingsItem, сохраняются на сервере. */
@Composable
private fun NotifySettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Server values keyed by setting name; it starts empty until the first load.
    val st = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Seeded from "notify_auto_sub", or 1 when the server omits that key.
    val autoSub = remember { mutableStateOf(1) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        when (val r = MpApi.notifySettings()) {
            is ApiResult.Ok -> { st.value = r.data.settings; autoSub.value = r.data.settings["notify_auto_sub"] ?: 1 }
            is ApiResult.Fail -> err.value = r.message
        }
    }
    MpSubScreen("Настройки уведомлений", onBack) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            // One row per notifyKeys entry, passed by index together with the shared states.
            items(notifyKeys.size) { i -> NotificationSettingsItem(notifyKeys, i, autoSub, st, ctx, scope, err) }
            item(content = notificationHintItem)
            // The error appears after the hint at the end of the list.
            err.value?.let { e -> item { Text(e, color = mpBad, style = MaterialTheme.typography.bodyMedium) } }
        }
    }
}

/** Поля профиля из ответа me; без пользователя ничего не меняется. */
fun fillFromMe(
    realName: MutableState<String>, city: MutableState<String>, signature: MutableState<String>,
    avatar: MutableState<String>, user: MeUser?,
) {
    // City and signature can be null and become empty strings; name and avatar are copied as they
    // are.
    if (user == null) return
    realName.value = user.realName
    city.value = user.city ?: ""
    signature.value = user.signature ?: ""
    avatar.value = user.avatar
}

/** Сохраняет настройку уведомлений на сервере; ответ — все настройки, как их хранит сервер. */
fun saveNotifySetting(
    ctx: Context, scope: CoroutineScope, st: MutableState<Map<String, Int>>, err: MutableState<String?>,
    key: String, value: Boolean,
) {
    // Returns at once. On success the whole map is replaced with the server's version. When ok is
    // false or the request fails, only the error changes and the map keeps its old values.
    scope.launch {
        when (val r = MpApi.setNotify(key, value)) {
            is ApiResult.Ok -> if (r.data.ok) { st.value = r.data.settings; err.value = null }
                else err.value = r.data.error ?: "Не удалось сохранить."
            is ApiResult.Fail -> err.value = r.message
        }
    }
}
