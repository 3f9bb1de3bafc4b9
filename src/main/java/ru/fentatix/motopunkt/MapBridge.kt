package ru.fentatix.motopunkt

import android.webkit.JavascriptInterface

/** Мост JS ↔ Android: открыть личку/чат поездки из WebView с картой. */
class MapBridge(private val onOpenDm: (Int, String) -> Unit,
                private val onOpenTripChat: (Int) -> Unit) {
    /**
     * WebView calls these on its own background thread, so callbacks run off the main thread.
     */
    @JavascriptInterface fun openDm(uid: Int, nick: String) { onOpenDm(uid, nick) }
    @JavascriptInterface fun openTripChat(tripId: Int) { onOpenTripChat(tripId) }
}
