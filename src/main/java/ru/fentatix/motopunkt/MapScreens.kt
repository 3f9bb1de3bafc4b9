/*
 * Hosts the map page in a WebView whose JavaScript bridge can open a direct chat with a user or a
 * trip chat by setting tab state, which swaps the screen. A separate screen manages location
 * sharing. It loads the current status together with the user's clubs and trips, lets the user
 * choose an audience and a duration, and then starts, extends or stops sharing. startShare asks
 * the server first and starts the foreground MpShareService only once the server agrees. The
 * system location request is preceded by an explanation dialog, and stopping goes through a
 * confirmation screen.
 */
package ru.fentatix.motopunkt

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpBad
import ru.fentatix.motopunkt.ui.mpBg
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Вкладка «Карта»: страница карты в WebView; из неё — личка и чат поездки, отсюда — показ местоположения. */
@Composable
fun MapTabRoot() {
    // The user id and nick sent by the map page; non-null opens DmScreen for that partner.
    var dm by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var tripChat by remember { mutableStateOf<Int?>(null) }
    var sharing by remember { mutableStateOf(false) }
    when {
        dm != null -> DmScreen(onBack = { dm = null }, initialPartner = dm)
        tripChat != null -> MpArrowScreen("Чат поездки", { tripChat = null }, tripChatBackArrow) { ChatsScreen(tripChat) }
        sharing -> ShareScreen(onBack = { sharing = false })
        else -> Column(Modifier.fillMaxSize()) {
            Button(onClick = { sharing = true }, modifier = Modifier.fillMaxWidth().padding(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = mpAccent, contentColor = mpBg)) {
                Text("Показать местоположение")
            }
            AndroidView(modifier = Modifier.fillMaxSize(), factory = { c ->
                WebView(c).apply {
                    // The map page and the bridge calls both need JavaScript.
                    settings.javaScriptEnabled = true
                    // Мост зовётся из потока WebView: состояние меняем на главном.
                    val main = Handler(Looper.getMainLooper())
                    // The page reaches this object under the global name "MpBridge".
                    addJavascriptInterface(MapBridge(
                        onOpenDm = { uid, nick -> main.post { dm = uid to nick } },
                        onOpenTripChat = { id -> main.post { tripChat = id } },
                    ), "MpBridge")
                    // The bearer header is attached to this load request only; without a token the
                    // page loads with no headers.
                    loadUrl(MpApi.mapUrl(), MpApi.token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap())
                }
            })
        }
    }
}

/**
 * Pairs of hours and label. durationHours must hold one of these hour values, because first at the
 * extend button throws when none matches; the default of 2 is in the list.
 */
private val durations = listOf(1 to "1 час", 2 to "2 часа", 4 to "4 часа", 8 to "8 часов", 12 to "12 часов")

/** Показ местоположения: статус, кому (свои клубы и поездки), на сколько; вкл., продление, выкл. */
@Composable
private fun ShareScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first status arrives, which shows the spinner.
    val status = remember { mutableStateOf<MpApi.ShareStatusResp?>(null) }
    // The empty string means no error; a non-empty value is shown in red.
    val err = remember { mutableStateOf("") }
    val clubs = remember { mutableStateOf<List<ClubListItem>>(emptyList()) }
    val trips = remember { mutableStateOf<List<MpApi.TripItem>>(emptyList()) }
    val selClubs = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val selTrips = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Hours, initially matching the "2 часа" chip.
    val durationHours = remember { mutableStateOf(2) }
    var askPerm by remember { mutableStateOf(false) }
    var askStop by remember { mutableStateOf(false) }
    // A denial does nothing; the user can press the button again.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch { permissionShareAndReload(durationHours, selClubs, selTrips, err, ctx, scope, status, clubs, trips) }
    }
    // Runs once when the screen opens. reloadShare launches its own coroutine and returns at once.
    LaunchedEffect(Unit) { reloadShare(scope, status, err, clubs, trips) }
    // Идущий показ: аудитория — как на сервере, чтобы «Продлить» шло тем же людям.
    LaunchedEffect(status.value) {
        // An inactive status leaves the user's current selection untouched.
        status.value?.takeIf { it.active }?.let { selClubs.value = it.clubs.toSet(); selTrips.value = it.trips.toSet() }
    }

    // The confirmation replaces the whole screen, and return skips everything below. askStop is
    // cleared before the stop is launched, so the view returns at once.
    if (askStop) {
        MpArrowScreen("Выключить показ", { askStop = false }, stopShareBackArrow) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                stopSharingQuestion()
                pointDisappearsText()
                Button(onClick = { askStop = false; scope.launch { stopShareAndReload(ctx, scope, status, err, clubs, trips) } },
                    colors = ButtonDefaults.buttonColors(containerColor = mpBad), content = confirmStopButton)
                OutlinedButton(onClick = { askStop = false }, content = continueSharingOutlinedButton)
            }
        }
        return
    }
    // Confirming closes the explanation and then opens the system permission request.
    if (askPerm) AlertDialog(
        onDismissRequest = { askPerm = false },
        confirmButton = { TextButton(onClick = { askPerm = false; perm.launch(Manifest.permission.ACCESS_FINE_LOCATION) }, content = continueButton) },
        dismissButton = { OutlinedButton(onClick = { askPerm = false }, content = cancelOutlinedButton) },
        title = locationAccessTitle, text = locationAccessText,
    )
    MpArrowScreen("Показать местоположение", onBack, shareBackArrow) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val s = status.value
            when {
                s == null -> CircularProgressIndicator(color = mpAccent)
                !s.ok -> Text(s.error ?: "Статус недоступен.", color = mpDim)
                // expiresTs is multiplied by 1000 because Date takes milliseconds.
                s.active -> Text("Показ включён до " + SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date(s.expiresTs * 1000)) +
                    ". Тебя видят: ${s.scope}", color = mpText)
                else -> demoLocationDisabledText()
            }
            if (err.value.isNotEmpty()) Text(err.value, color = mpBad)
            Text("Кому показывать", color = mpDim, style = MaterialTheme.typography.labelMedium)
            // Only clubs and trips that passed the filters in reloadShare appear here.
            clubs.value.forEach { c -> CheckRow(c.name, c.id, selClubs) }
            trips.value.forEach { t -> CheckRow("Поездка «${t.name}»", t.id, selTrips) }
            Text("На сколько", color = mpDim, style = MaterialTheme.typography.labelMedium)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Exactly one chip is selected, because each chip compares against the single
                // durationHours value.
                durations.forEach { (h, label) ->
                    FilterChip(selected = durationHours.value == h, onClick = { durationHours.value = h }, label = { Text(label) })
                }
            }
            // A running share offers extend, close and stop; otherwise only the start button is
            // shown.
            if (s?.active == true) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        scope.launch {
                            // The label matching the selected hours is passed along with the
                            // audience; the status is then reread.
                            shareWithDuration(durations.first { it.first == durationHours.value }.second, durationHours, selClubs, selTrips, err, ctx)
                            reloadShare(scope, status, err, clubs, trips)
                        }
                    }, content = extendButton)
                    OutlinedButton(onClick = onBack, content = closeOutlinedButton)
                }
                // Opens the confirmation screen instead of stopping directly.
                Button(onClick = { askStop = true }, colors = ButtonDefaults.buttonColors(containerColor = mpBad), content = disableButton)
            } else Button(onClick = {
                // Без доступа к геопозиции — сначала объяснение, потом системный запрос.
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    scope.launch { shareAndReload(durationHours, selClubs, selTrips, err, ctx, scope, status, clubs, trips) }
                else askPerm = true
            }, colors = ButtonDefaults.buttonColors(containerColor = mpAccent, contentColor = mpBg), content = showLocationButton)
        }
    }
}

@Composable
private fun CheckRow(title: String, id: Int, sel: MutableState<Set<Int>>) {
    // The whole row toggles, and the Checkbox only displays the state. Example: {3} with a tap on
    // 5 gives {3, 5}, and a tap on 3 then gives {5}.
    Row(Modifier.fillMaxWidth().toggleable(id in sel.value) { sel.value = if (it) sel.value + id else sel.value - id },
        verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = id in sel.value, onCheckedChange = null)
        Text(title, color = mpText)
    }
}

/** Просит сервер начать показ и запускает MpShareService со сроком и текстом «кому видно». */
suspend fun startShare(ctx: Context, durationH: Int, clubIds: Set<Int>, tripIds: Set<Int>, setError: (String) -> Unit) {
    when (val r = MpApi.shareStart(durationH, clubIds, tripIds)) {
        is ApiResult.Ok -> if (r.data.ok) {
            setError("")
            // Expiry and scope come from the server reply, not from the values requested.
            // ContextCompat uses a plain startService on Android versions before
            // foreground-service starts existed.
            ContextCompat.startForegroundService(ctx, Intent(ctx, MpShareService::class.java)
                .putExtra(MpShareService.EXTRA_EXPIRES, r.data.expiresTs)
                .putExtra(MpShareService.EXTRA_SCOPE, r.data.scope))
        } else setError(r.data.error ?: "Не удалось включить показ.")
        is ApiResult.Fail -> setError(r.message)
    }
}

/** Статус показа, свои клубы и поездки для выбора аудитории. */
fun reloadShare(
    scope: CoroutineScope, status: MutableState<MpApi.ShareStatusResp?>, err: MutableState<String>,
    clubs: MutableState<List<ClubListItem>>, trips: MutableState<List<MpApi.TripItem>>,
) {
    // Returns at once; the three requests run one after another in the caller's scope. A failed
    // status request leaves the old status in place, and failed club or trip requests leave the
    // old lists. Successful loads do not clear err. Clubs are kept when myRole is non-null, and
    // trips when myStatus is "rider".
    scope.launch {
        when (val r = MpApi.shareStatus()) {
            is ApiResult.Ok -> status.value = r.data
            is ApiResult.Fail -> err.value = r.message
        }
        (MpApi.clubs() as? ApiResult.Ok)?.let { c -> clubs.value = c.data.items.filter { it.myRole != null } }
        (MpApi.trips() as? ApiResult.Ok)?.let { t -> trips.value = t.data.items.filter { it.myStatus == "rider" } }
    }
}
