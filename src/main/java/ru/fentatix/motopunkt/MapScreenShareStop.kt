/*
 * A private suspending wrapper that only awaits MpApi.shareStop.
 */
package ru.fentatix.motopunkt

private suspend fun mapScreenShareStop() {
    MpApi.shareStop()
}
