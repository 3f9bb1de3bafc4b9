/*
 * Blocks account-only actions for guests and shows the policy consent dialog. GuestGate holds
 * Compose state: a feature calls ask(), which raises the ask flag only while isGuest is true.
 * GuestGateHost stays in the composition and draws the sign-in dialog while that flag is set.
 * Choosing to sign in closes the gate and sets LoginOverlay.show, handing control to the QR login
 * overlay. GuestNotice sets that same flag from a full-screen placeholder. isGuest depends on
 * authTick, so tick() must follow every token change for readers to recompose.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpBg
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpPanel
import ru.fentatix.motopunkt.ui.mpText

/** Гейт для гостя: при попытке действия, требующего аккаунт, показываем
 *  короткий «залогиньтесь», пока токена нет. */
object GuestGate {
    /**
     * Readable everywhere but changed only through ask() and close(), so outside code cannot raise
     * the dialog for a signed-in user.
     */
    var ask by mutableStateOf(false)
        private set
    // Счётчик смены auth-состояния (значение не важно, важен повод
    // рекомпозиции): isGuest читает его, чтобы перечитать token.
    var authTick by mutableStateOf(0)
        private set
    /**
     * Call after MpApi.token is set or cleared; the increment alone makes everything that read
     * isGuest recompose.
     */
    fun tick() { authTick++ }
    /**
     * True exactly when MpApi.token is null. Reading authTick first registers the dependency:
     * after a login followed by tick(), isGuest reads false on the next recomposition.
     */
    val isGuest: Boolean
        get() { authTick /* рекомпозиция по тикам */; return MpApi.token == null }
    /**
     * Does nothing for members, so callers can invoke it unconditionally before any account-only
     * action.
     */
    fun ask() { if (isGuest) ask = true }
    /**
     * Every exit from the guest dialog goes through here: an outside tap, "Later" and the sign-in
     * button.
     */
    fun close() { ask = false }
}


/** Соглашение с политикой/правилами. */
@Composable
fun PolicyGateDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    val context = LocalContext.current
    // onDismissRequest is empty, so back presses and outside taps do nothing and the user must
    // pick accept or decline.
    AlertDialog(
        onDismissRequest = {},
        containerColor = mpPanel,
        title = { Text("Политика и правила", color = mpText,
            style = MaterialTheme.typography.titleMedium) },
        text = {
            Column {
                Text("Продолжая, вы соглашаетесь с политикой " +
                        "конфиденциальности и правилами сообщества.",
                    color = mpDim, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                Text("Политика конфиденциальности",
                    color = mpAccent,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.clickable {
                        // Opens the page in another app via ACTION_VIEW; nothing here dismisses
                        // the dialog, so a choice is still required on return.
                        context.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://motorclub.example/privacy")))
                    })
                Spacer(Modifier.height(6.dp))
                Text("Правила сообщества",
                    color = mpAccent,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.clickable {
                        context.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://motorclub.example/rules")))
                    })
            }
        },
        confirmButton = {
            TextButton(onClick = onAccept) {
                Text("Согласен", color = mpAccent)
            }
        },
        dismissButton = {
            TextButton(onClick = onDecline) {
                Text("Отказаться", color = mpText)
            }
        }
    )
}

/** Диалог для гостя с предложением войти. */
@Composable
fun GuestGateHost() {
    // Renders nothing until GuestGate.ask becomes true, so it can sit permanently in the tree.
    if (!GuestGate.ask) return
    // The sign-in button clears the gate before showing LoginOverlay, so the guest dialog is gone
    // when the overlay opens.
    AlertDialog(
        onDismissRequest = { GuestGate.close() },
        containerColor = mpPanel,
        title = {
            Text("Вход для участников",
                color = mpText, style = MaterialTheme.typography.titleMedium)
        },
        text = {
            Text("Это действие доступно участникам сообщества. " +
                    "Войдите по QR-коду или регистрация на motorclub.example.",
                color = mpDim, style = MaterialTheme.typography.bodyMedium)
        },
        confirmButton = {
            TextButton(onClick = {
                GuestGate.close()
                LoginOverlay.show = true
            }) { Text("Войти по QR", color = mpAccent) }
        },
        dismissButton = {
            TextButton(onClick = { GuestGate.close() }) {
                Text("Позже", color = mpText)
            }
        },
    )
}

/** Заглушка вместо экрана для гостя. */
@Composable
fun GuestNotice(text: String) {
    Column(
        Modifier.fillMaxSize().background(mpBg).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text, color = mpText, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        Text("Доступно участникам сообщества. Регистрация — " +
                "на сайте motorclub.example.",
            color = mpDim, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(18.dp))
        // Sets LoginOverlay.show directly, without going through GuestGate's ask flag.
        Button(
            onClick = { LoginOverlay.show = true },
            colors = ButtonDefaults.buttonColors(
                containerColor = mpAccent, contentColor = mpBg)
        ) { Text("Войти по QR") }
    }
}
