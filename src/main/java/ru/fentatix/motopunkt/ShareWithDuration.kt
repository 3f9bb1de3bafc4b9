package ru.fentatix.motopunkt

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Starts sharing without any reload, choosing the hour count from the picked text or the stored
 * state.
 */
suspend fun shareWithDuration(
    durationText: String?, durationHours: MutableState<Int>,
    selClubs: MutableState<Set<Int>>, selTrips: MutableState<Set<Int>>,
    err: MutableState<String>, ctx: Context
) {
    // The 12-hour choice overrides the stored duration
    val h = if (durationText?.contains("12 часов") == true) 12 else durationHours.value
    startShare(ctx = ctx, durationH = h, clubIds = selClubs.value,
        tripIds = selTrips.value, setError = { err.value = it })
}
