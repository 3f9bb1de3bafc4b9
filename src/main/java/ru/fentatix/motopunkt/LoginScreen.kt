/*
 * Renders a sign-in form that collects a nick and password, calls MpApi.login in a coroutine and,
 * when the response carries a token, stores the session, registers push tokens and hands control
 * to the caller through onLoggedIn. Four pieces of remembered state drive the form: the two field
 * values, an optional error message shown under the button, and a busy flag. While a request is in
 * flight, the busy flag disables the button and swaps its label for a spinner. Editing either
 * field clears the error, and a failed or rejected login leaves the user on the form with the
 * message shown.
 */
package ru.fentatix.motopunkt

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpBad
import ru.fentatix.motopunkt.ui.mpBg
import ru.fentatix.motopunkt.ui.mpDim
import ru.fentatix.motopunkt.ui.mpLine
import ru.fentatix.motopunkt.ui.mpText

/**
 * onLoggedIn is invoked only after saveSession has run, so the caller can rely on a stored session
 * when it navigates away.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps these values across recompositions but not across activity recreation, so a
    // rotation resets both fields and any error text.
    var logId by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(mpBg).padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("МОТОПУНКТ", color = mpAccent, style = MaterialTheme.typography.titleLarge)
        Text("мото-сообщество России", color = mpDim, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(28.dp))

        OutlinedTextField(
            value = logId, onValueChange = { logId = it; err = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Ник") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = mpText, unfocusedTextColor = mpText, cursorColor = mpAccent, focusedBorderColor = mpAccent, unfocusedBorderColor = mpLine, focusedLabelColor = mpAccent, unfocusedLabelColor = mpDim),
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = pw, onValueChange = { pw = it; err = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = mpText, unfocusedTextColor = mpText, cursorColor = mpAccent, focusedBorderColor = mpAccent, unfocusedBorderColor = mpLine, focusedLabelColor = mpAccent, unfocusedLabelColor = mpDim),
        )
        Spacer(Modifier.height(16.dp))

        Button(
            onClick = {
                if (logId.isNotBlank() && pw.isNotBlank()) {
                    // busy is set before launching so a second tap cannot start a parallel
                    // request, because the button is built with enabled = !busy.
                    busy = true; err = null
                    scope.launch {
                        // Only the nick is trimmed, while the password is sent exactly as typed,
                        // so leading or trailing spaces count as part of it.
                        when (val r = MpApi.login(logId.trim(), pw)) {
                            is ApiResult.Ok -> if (r.data.ok && r.data.token != null) {
                                // Saving first means both registerPush calls below run with the
                                // new session already stored.
                                MpApi.saveSession(context, r.data.token, r.data.nick)
                                // A push token that is already known gets registered now that a session exists.
                                MpApi.getPushToken()?.let { tok ->
                                    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                                        MpApi.registerPush(tok)
                                    }
                                }
                                // Fetch the RuStore push token and register it as well.
                                ru.rustore.sdk.pushclient.RuStorePushClient.getToken()
                                    .addOnSuccessListener { tok ->
                                        android.util.Log.i("MpPush", "post-login token acquired: ${tok.take(12)}…")
                                        // The success listener runs outside this coroutine, so a
                                        // fresh Main-dispatcher scope is created to call
                                        // registerPush; the log line prints only the first 12
                                        // characters of the token.
                                        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch { MpApi.registerPush(tok) }
                                    }
                                    .addOnFailureListener { e ->
                                        android.util.Log.w("MpPush", "post-login getToken failed: ${e.message}")
                                    }
                                // Navigation happens right after the token request is started,
                                // without waiting for either push registration to finish.
                                onLoggedIn()
                            } else err = r.data.error ?: "Не удалось войти."
                            is ApiResult.Fail -> err = r.message
                        }
                        // Reached after every branch of the when, so the button is re-enabled
                        // after success, rejection or transport failure alike.
                        busy = false
                    }
                } else err = "Введи ник и пароль."
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            enabled = !busy,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = mpAccent, contentColor = mpBg),
        ) {
            // The spinner takes the label's place inside the button, so the button keeps its size
            // while the request runs.
            if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = mpBg, strokeWidth = 2.dp)
            else Text("Войти", style = MaterialTheme.typography.titleMedium)
        }

        // The spacer and message are emitted only while err is non-null, so no space is reserved
        // when there is no error.
        err?.let { Spacer(Modifier.height(10.dp)); Text(it, color = mpBad, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium) }

        Spacer(Modifier.height(18.dp))
        // Registration is not handled in the app: this button opens the site's registration
        // section in an external browser via ACTION_VIEW.
        TextButton(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/login#reg")))
        }) { Text("Регистрация на сайте", color = mpAccent) }
        Text(
            "Регистрация и восстановление пароля — только на сайте community.example (кнопка откроет браузер).",
            color = mpDim, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
