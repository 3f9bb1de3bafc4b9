/*
 * Asks once per process for notification permission and a RuStore push token, guarded by two
 * flags. When logged in, a received token goes to MpApi.registerPush on the main thread; otherwise
 * it is kept via setPushToken.
 */
package ru.fentatix.motopunkt

import android.Manifest
import android.app.Activity
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.rustore.sdk.pushclient.RuStorePushClient

// Однократная инициализация push: разрешение и (если уже вошли) токен.
internal object PushInit {
    var permAsked = false
    var tokenAsked = false

    fun ensureToken() {
        if (tokenAsked) return
        // The flag is set before the async request, so a failed request is not retried in this
        // process.
        tokenAsked = true
        RuStorePushClient.getToken()
            .addOnSuccessListener { t ->
                Log.i("MpPush", "token acquired: ${t.take(12)}…")
                if (MpApi.token != null) {
                    CoroutineScope(Dispatchers.Main).launch { MpApi.registerPush(t) }
                } else {
                    // ещё не вошли: токен сохраняется до входа
                    MpApi.setPushToken(t)
                }
            }
            .addOnFailureListener { e -> Log.w("MpPush", "getToken failed: ${e.message}") }
    }

    fun ensurePerm(act: Activity) {
        if (permAsked) return
        permAsked = true
        // This runtime permission exists only from API 33; on older versions only the flag
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
        }
    }
}
