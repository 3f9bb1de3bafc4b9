/*
 * Asks the server to remove the user from the trip; only a confirmed leave runs onBack, and
 * otherwise err receives the reason.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState

suspend fun leaveTrip(
    trip: MpApi.TripFull,
    onBack: () -> Unit,
    err: MutableState<String?>,
) {
    when (val r = MpApi.tripLeave(trip.id)) {
        is ApiResult.Ok -> if (r.data.ok) onBack() else { err.value = r.data.error ?: "Не вышло" }
        is ApiResult.Fail -> err.value = r.message
    }
}
