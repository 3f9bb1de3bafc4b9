/*
 * Starts sharing from the current duration and selections, then reloads the status and the club
 * and trip lists into the given states.
 */
package ru.fentatix.motopunkt

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

suspend fun shareAndReload(
    durationHours: MutableState<Int>, selClubs: MutableState<Set<Int>>, selTrips: MutableState<Set<Int>>,
    err: MutableState<String>, ctx: Context, scope: CoroutineScope,
    status: MutableState<MpApi.ShareStatusResp?>, clubs: MutableState<List<ClubListItem>>, trips: MutableState<List<MpApi.TripItem>>
) {
    // startShare receives plain values read from the states now, and it reports failure only
    // through the setError callback, which writes to err.
    startShare(ctx = ctx, durationH = durationHours.value,
        clubIds = selClubs.value, tripIds = selTrips.value,
        setError = { err.value = it })
    // The reload always follows the start attempt, so the status reflects it.
    reloadShare(scope, status, err, clubs, trips)
}
