/*
 * Asks MpApi to build a route for trip t with the four avoid flags and a scenic or fast profile,
 * then reports the outcome through msg or err.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.MutableState

suspend fun routeBlockTripRoute(
    t: MpApi.TripFull, onChanged: () -> Unit,
    busy: MutableState<Boolean>, err: MutableState<String?>, msg: MutableState<String?>,
    avoidHw: MutableState<Boolean>, avoidToll: MutableState<Boolean>,
    avoidFer: MutableState<Boolean>, avoidTr: MutableState<Boolean>, scenic: MutableState<Boolean>,
) {
    // Both messages are cleared first so that only this request's outcome is shown.
    busy.value = true; err.value = null; msg.value = null
    val profile = if (scenic.value) "scenic" else "fast"
    when (val r = MpApi.tripRoute(
        t.id,
        avoidHw.value,
        avoidToll.value,
        avoidFer.value,
        avoidTr.value,
        profile,
    )) {
        is ApiResult.Ok -> {
            // A null route or distance is shown as "?" in place of the number.
            val km = r.data.route?.distKm
            msg.value = "Маршрут построен: ${km ?: "?"} км."
            onChanged()
        }
        is ApiResult.Fail -> err.value = r.message
    }
    busy.value = false
}
