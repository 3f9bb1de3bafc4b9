package ru.fentatix.motopunkt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun TripsScreen(onBack: () -> Unit, onOpenChat: (Int) -> Unit) {
    MpSubScreen("Поездки", onBack) {}
}

/** Перечитать поездку и состав; отказ сервера — в err. */
fun reloadTripDetail(
    scope: CoroutineScope, tripId: Int, state: MutableState<MpApi.TripFull?>,
    riders: MutableState<List<MpApi.TripMember>>, err: MutableState<String?>,
) {
    scope.launch {
        when (val r = MpApi.trip(tripId)) {
            is ApiResult.Ok -> if (r.data.ok) { state.value = r.data.trip; riders.value = r.data.members }
                else err.value = r.data.error ?: "Поездка недоступна."
            is ApiResult.Fail -> err.value = r.message
        }
    }
}
