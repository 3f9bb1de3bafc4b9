/*
 * Stops sharing both on the device and on the server, then pauses briefly before refreshing the
 * status and lists.
 */
package ru.fentatix.motopunkt

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun stopShareAndReload(
    ctx: Context, scope: CoroutineScope, status: MutableState<MpApi.ShareStatusResp?>,
    err: MutableState<String>, clubs: MutableState<List<ClubListItem>>, trips: MutableState<List<MpApi.TripItem>>
) {
    // The local service is stopped first, and then the server is told.
    MpShareService.stopShared(ctx); MpApi.shareStop()
    // The reload starts 500 ms after both stop calls have returned.
    delay(500); reloadShare(scope, status, err, clubs, trips)
}
