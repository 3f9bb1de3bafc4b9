package ru.fentatix.motopunkt

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.fentatix.motopunkt.ui.mpText

@Composable
fun MapTabRoot() {
    Text("Карта", color = mpText, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
}

/** Просит сервер начать показ и запускает MpShareService со сроком и текстом «кому видно». */
suspend fun startShare(ctx: Context, durationH: Int, clubIds: Set<Int>, tripIds: Set<Int>, setError: (String) -> Unit) {
    when (val r = MpApi.shareStart(durationH, clubIds, tripIds)) {
        is ApiResult.Ok -> if (r.data.ok) {
            setError("")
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
    scope.launch {
        when (val r = MpApi.shareStatus()) {
            is ApiResult.Ok -> status.value = r.data
            is ApiResult.Fail -> err.value = r.message
        }
        (MpApi.clubs() as? ApiResult.Ok)?.let { c -> clubs.value = c.data.items.filter { it.myRole != null } }
        (MpApi.trips() as? ApiResult.Ok)?.let { t -> trips.value = t.data.items.filter { it.myStatus == "rider" } }
    }
}
