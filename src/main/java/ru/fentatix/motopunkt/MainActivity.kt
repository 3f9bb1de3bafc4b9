/*
 * Hosts the app's single activity and its Compose root. onCreate restores the saved session and
 * theme before setting content, so the first composition of Root already sees the token, and a
 * configuration change reapplies the theme. Root first blocks on the policy gate. It then keeps
 * guest versus signed-in state in a saveable flag, which decides what the chat tab shows and when
 * push permission is asked. Screens reach Root through shared objects such as MpViewer.show and
 * LoginOverlay.show, which Root reads to draw overlays and to decide whether it owns the back
 * button.
 */
package ru.fentatix.motopunkt

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ru.fentatix.motopunkt.ui.ThemeState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpBg
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpPanel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The session and theme are loaded before setContent because Root reads MpApi.token only
        // once, to seed its signed-in flag.
        MpApi.loadSession(this)
        ThemeState.load(this)
        setContent(content = ComposableSingletonsMainActivity.themedRoot)
    }

    // Переприменить тему при изменении конфигурации
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This callback runs only for changes the activity handles without being recreated, so
        // onCreate's theme load does not run again and the theme must be reapplied here.
        ThemeState.apply(applicationContext)
    }
}


@Composable
fun Root() {
    val ctx = LocalContext.current
    // Гейт соглашения: без принятия дальше не пускаем, отказ закрывает приложение.
    var accepted by remember { mutableStateOf(PolicyState.accepted(ctx)) }
    if (!accepted) {
        // Accepting persists the choice and flips the local flag, which recomposes Root past the
        // gate; declining finishes every activity in the task.
        PolicyGateDialog(onAccept = { PolicyState.accept(ctx); accepted = true },
            onDecline = { (ctx as? android.app.Activity)?.finishAffinity() })
        // The early return skips all effects below, so no push token request runs before the
        // policy is accepted.
        return
    }
    // Токен пушей на каждом старте (и для гостя).
    LaunchedEffect(Unit) { PushInit.ensureToken() }
    // 0 = гость, 1 = авторизован. rememberSaveable — переживает пересоздание активити.
    val loggedIn = rememberSaveable { mutableIntStateOf(if (MpApi.token != null) 1 else 0) }
    // Для авторизованного — запрос разрешений для пушей.
    LaunchedEffect(loggedIn.intValue) { if (loggedIn.intValue == 1) PushInit.ensurePerm(ctx as android.app.Activity) }
    // Back: диалог «выйти из приложения?». Не перехватываем, если открыт оверлей просмотра/диалог логина.
    val showExitDialog = remember { mutableStateOf(false) }
    // When the viewer or login overlay is open, the handler is disabled, so back goes to that
    // Dialog's onDismissRequest instead of the exit prompt.
    val handlingBack = MpViewer.show == null && !LoginOverlay.show
    androidx.activity.compose.BackHandler(enabled = handlingBack) { showExitDialog.value = true }
    if (showExitDialog.value) {
        AlertDialog(
            onDismissRequest = { showExitDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showExitDialog.value = false; (ctx as? android.app.Activity)?.finishAffinity() }) { ComposableSingletonsMainActivity.exitButtonText(this) }
            },
            dismissButton = { TextButton(onClick = { showExitDialog.value = false }) { ComposableSingletonsMainActivity.stayButtonText(this) } },
            title = ComposableSingletonsMainActivity.exitDialogText,
        )
    }
    // Вкладки нижней навигации.
    val tabs = listOf(
        Tab("Форум", Icons.Filled.Forum),
        Tab("Чат", Icons.Filled.Chat),
        Tab("Карта", Icons.Filled.Map),
        Tab("Ещё", Icons.Filled.MoreHoriz),
    )
    // This is an index into tabs; the when below maps it, and any value other than 0–2 falls
    // through to the More screen.
    val tab = rememberSaveable { mutableIntStateOf(0) } // 0 форум,1 чат,2 карта,3 ещё
    // The More screen's onOpenChat sets this and switches to tab 1 at the same time, so id 42
    // opens ChatsScreen(42); it is not cleared here afterwards.
    val chatId = rememberSaveable { mutableStateOf<Int?>(null) } // открыть конкретный чат
    // This is recomputed on every recomposition, so flipping loggedIn immediately swaps the chat
    // tab between the notice and the list.
    val guest = loggedIn.intValue == 0
    Scaffold(
        // Нижняя навигация на панели mpPanel, выбранный пункт — акцентом mpAccent.
        bottomBar = {
            NavigationBar(containerColor = mpPanel) {
                // A tab's position in this list is its index, so reordering tabs also means
                // changing the when branches.
                tabs.forEachIndexed { i, t ->
                    NavigationBarItem(
                        selected = tab.intValue == i,
                        onClick = { tab.intValue = i },
                        icon = { Icon(t.icon, t.title) },
                        label = { Text(t.title) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = mpAccent,
                            selectedTextColor = mpAccent,
                            indicatorColor = mpAccent.copy(alpha = 0.16f),
                            unselectedIconColor = mpDim,
                            unselectedTextColor = mpDim,
                        ),
                    )
                }
            }
        },
        containerColor = mpBg,
    ) { pad ->
        Box(Modifier.padding(pad), contentAlignment = Alignment.TopStart) {
            // Гость во вкладке «Чат» видит заглушку вместо списка чатов.
            when (tab.intValue) {
                0 -> ForumRoot()
                1 -> if (guest) GuestNotice("Чаты доступны после входа") else ChatsScreen(chatId.value)
                2 -> MapTabRoot()
                else -> MoreScreen(
                    onLogout = {
                        // Сначала стоп шаринга и серверный logoutApi, затем локальный logout.
                        MpShareService.stopShared(ctx)
                        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                            // The share is stopped on the server, then the server logout runs, and
                            // local state is dropped only after both return, so the server calls run
                            // while the session is still in place.
                            MpApi.shareStop()
                            MpApi.logoutApi()
                            // Setting loggedIn to 0 turns the chat tab into the guest notice; the
                            // permission effect keyed on it runs again but asks for nothing when
                            // the user is a guest.
                            MpApi.logout(ctx); loggedIn.intValue = 0; GuestGate.tick()
                        }
                    },
                    onOpenChat = { id -> chatId.value = id; tab.intValue = 1 },
                )
            }
        }
        // Оверлей просмотра поверх вкладок.
        MpViewer.show?.let { v ->
            Dialog(onDismissRequest = { MpViewer.close() },
                properties = DialogProperties(usePlatformDefaultWidth = false)) { ViewerOverlay(v) }
        }
    }
    // Гейт гостя и диалог входа поверх всего экрана; системный «назад» закрывает его через
    // onDismissRequest.
    GuestGateHost()
    // LoginOverlay.show is shared state, so any screen can raise this dialog by setting it.
    if (LoginOverlay.show) {
        Dialog(onDismissRequest = { LoginOverlay.show = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Success sets loggedIn to 1, which re-runs the keyed LaunchedEffect so push
            // permission is asked for, and it closes the dialog.
            LoginScreen(onLoggedIn = { loggedIn.intValue = 1; LoginOverlay.show = false; GuestGate.tick() })
        }
    }
}
