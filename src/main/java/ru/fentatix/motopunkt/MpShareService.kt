/*
 * Runs a foreground location-sharing session. onStartCommand reads the expiry and scope from the
 * intent, stores the expiry in preferences, shows the ongoing notification and subscribes to GPS,
 * or to network updates if GPS is off. onLocationChanged only stores the newest fix, and the tick
 * runnable on the main-thread handler picks it up every 5 seconds, uploads it through
 * MpApi.sharePoint on an IO coroutine, and checks the expiry and slow-speed limits. Every shutdown
 * goes through the private stopSelf(reason), which clears state, calls MpApi.shareStop and may
 * post an event notification.
 */
package ru.fentatix.motopunkt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Foreground-сервис шэринга местоположения:
 *  - после убийства сам не перезапускается (START_NOT_STICKY);
 *  - остановка по expires_ts; автостоп при скорости <20 км/ч дольше 15 минут
 *    (по часам);
 *  - точка раз в 5 с через MpApi.sharePoint; остановка → MpApi.shareStop.
 */
class MpShareService : Service(), LocationListener {
    private val handler = Handler(Looper.getMainLooper())
    private var lastLoc: Location? = null
    private var slowSinceMs = 0L
    private var expiresTs = 0L
    private var scope = ""
    /**
     * Stops uploads from overlapping: a tick skips the send while the previous sharePoint call is
     * still running, and the finally block clears the flag whether the call succeeds or throws.
     */
    var sending = false

    private val tick = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis() / 1000
            val loc = lastLoc
            if (loc != null && !sending) {
                sending = true
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        MpApi.sharePoint(
                            loc.latitude,
                            loc.longitude,
                            loc.bearing.toInt()
                        )
                    } catch (_: Exception) {
                    } finally { sending = false }
                }
            }
            // now is in epoch seconds, like expiresTs. The range 1..now excludes 0, so an expiry
            // of 0 means no limit; with expiresTs 1000 and now 1000 the session stops. Returning
            // skips the repost, which ends the loop.
            if (expiresTs in 1..now) { stopSelf("expired"); return }
            // Location.speed is in m/s, so 5 m/s × 3.6 gives 18 km/h, which counts as slow. With
            // no fix yet the speed is taken as 0, so the slow timer also runs until the first fix
            // arrives.
            val kmh = (loc?.speed ?: 0f) * 3.6f
            if (kmh < 20f) {
                // Only the first slow tick starts the timer, and any tick at 20 km/h or faster
                // resets it.
                if (slowSinceMs == 0L) slowSinceMs = System.currentTimeMillis()
            } else slowSinceMs = 0L
            // The limit is 15 × 60 000 = 900 000 ms of unbroken slowness, measured by wall clock
            // rather than by counting ticks.
            if (slowSinceMs > 0 && System.currentTimeMillis() - slowSinceMs >= 15 * 60_000L) {
                stopSelf("slow"); return
            }
            handler.postDelayed(this, 5000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!.let {
            it.createNotificationChannel(
                NotificationChannel(
                    CH_SHARE,
                    "Показ местоположения",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
            it.createNotificationChannel(
                NotificationChannel(
                    CH_EVENTS,
                    "События шэринга",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A STOP intent, as sent by stopShared, shuts down with reason "manual", which gets no
        // event notification.
        if (intent?.action == "STOP") {
            stopSelf("manual"); return START_NOT_STICKY
        }
        // A null intent or a missing extra leaves expiresTs at 0, which the tick reads as no
        // expiry.
        expiresTs = intent?.getLongExtra(EXTRA_EXPIRES, 0L) ?: 0L
        scope = intent?.getStringExtra(EXTRA_SCOPE) ?: ""
        // Clearing stopped lets a session started after an earlier stop shut down again.
        stopped = false
        isRunning = true
        // The expiry is stored under the same key as the extra, and stopSelf overwrites it with 0.
        prefs(this).edit().putLong(EXTRA_EXPIRES, expiresTs).apply()

        val notif = notif(
            "Местоположение показывается",
            "Тебя видят: $scope. Выключить — в приложении, «Показать местоположение» → ВЫКЛ."
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else startForeground(NOTIF_ID, notif)

        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // GPS is preferred. If neither provider is enabled, no updates are requested, and the
            // tick keeps running with a null fix, so the session can end by the slow rule.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 4000, 5f, this, Looper.getMainLooper()
                )
            } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 4000, 5f, this, Looper.getMainLooper()
                )
            }
        } catch (_: SecurityException) {
            stopSelf("perm")
        }
        handler.postDelayed(tick, 4000)
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) { lastLoc = location }

    private var stopped = false
    private fun stopSelf(reason: String) {
        // Makes shutdown run once: a STOP arriving after a slow or expired stop does nothing.
        if (stopped) return
        stopped = true
        isRunning = false
        prefs(this).edit().putLong(EXTRA_EXPIRES, 0L)
            .putString("last_stop_reason", reason).apply()
        try {
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        } catch (_: Exception) {
        }
        handler.removeCallbacks(tick)
        // shareStop runs on a coroutine scope that is not tied to the service, and its failures
        // are ignored.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                MpApi.shareStop()
            } catch (_: Exception) {
            }
            Log.i("MpShare", "stopped: $reason")
        }
        val nm = getSystemService(NotificationManager::class.java)!!
        // The event notification uses NOTIF_ID + 1 on its own channel, so it stays after
        // stopForeground removes the ongoing notification.
        when (reason) {
            "slow" -> nm.notify(
                NOTIF_ID + 1, eventsNotif(
                    "Шэринг остановлен",
                    "Ты был в движении меньше порога: скорость ниже 20 км/ч дольше 15 минут. " +
                            "Продлить можно только явным включением в приложении."
                )
            )

            "expired" -> nm.notify(
                NOTIF_ID + 1, eventsNotif(
                    "Шэринг остановлен",
                    "Срок сессии истёк (потолок 12 часов). Продлить — явным включением в приложении."
                )
            )
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notif(title: String, text: String): Notification {
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CH_SHARE)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title).setContentText(text)
            .setOngoing(true) // не смахивается
            .setOnlyAlertOnce(true).setContentIntent(pi)
            .setCategory(NotificationCompat.CATEGORY_SERVICE).build()
    }

    private fun eventsNotif(title: String, text: String): Notification =
        NotificationCompat.Builder(this, CH_EVENTS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title).setContentText(text).setAutoCancel(true).build()

    /**
     * Repeats the listener and tick cleanup, but it does not call shareStop or write preferences;
     * those happen only in stopSelf(reason).
     */
    override fun onDestroy() {
        try {
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        } catch (_: Exception) {
        }
        handler.removeCallbacks(tick)
        isRunning = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val PREF = "mp_share_state"
        const val CH_SHARE = "mp_share"
        const val CH_EVENTS = "mp_share_events"
        const val NOTIF_ID = 4100
        const val EXTRA_EXPIRES = "expires_ts"
        const val EXTRA_SCOPE = "scope"
        /**
         * Set to true in onStartCommand and to false on stop or destroy. Only the class can write
         * it.
         */
        var isRunning: Boolean = false
            private set
        fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        fun stopShared(ctx: Context) {
            ctx.startService(
                Intent(
                    ctx,
                    MpShareService::class.java
                ).setAction("STOP")
            )
        }
    }
}
