package ru.fentatix.motopunkt

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.fentatix.motopunkt.ui.mpText

@Composable
fun MoreScreen(onLogout: () -> Unit, onOpenChat: (Int) -> Unit) {
    Text("Ещё", color = mpText, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
}

/** Поля профиля из ответа me; без пользователя ничего не меняется. */
fun fillFromMe(
    realName: MutableState<String>, city: MutableState<String>, signature: MutableState<String>,
    avatar: MutableState<String>, user: MeUser?,
) {
    if (user == null) return
    realName.value = user.realName
    city.value = user.city ?: ""
    signature.value = user.signature ?: ""
    avatar.value = user.avatar
}

/** Сохраняет настройку уведомлений на сервере; ответ — все настройки, как их хранит сервер. */
fun set(
    ctx: Context, scope: CoroutineScope, st: MutableState<Map<String, Int>>, err: MutableState<String?>,
    key: String, value: Boolean,
) {
    scope.launch {
        when (val r = MpApi.setNotify(key, value)) {
            is ApiResult.Ok -> if (r.data.ok) { st.value = r.data.settings; err.value = null }
                else err.value = r.data.error ?: "Не удалось сохранить."
            is ApiResult.Fail -> err.value = r.message
        }
    }
}
