/*
 * Asks the server to add the user to the trip and reports the outcome through Compose state,
 * reloading the trip details only after the server confirms the join.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

suspend fun joinTrip(
    trip: MpApi.TripFull,
    msg: MutableState<String?>,
    scope: CoroutineScope,
    tripId: Int,
    state: MutableState<MpApi.TripFull?>,
    riders: MutableState<List<MpApi.TripMember>>,
    err: MutableState<String?>,
) {
    when (val r = MpApi.tripJoin(trip.id)) {
        is ApiResult.Ok -> if (r.data.ok) {
            msg.value = "Ты в составе поездки — добро пожаловать!"
            reloadTripDetail(scope, tripId, state, riders, err)
        } else {
            // A refusal without a server message falls back to fixed text.
            err.value = r.data.error ?: "Не вышло"
        }
        is ApiResult.Fail -> err.value = r.message
    }
}
