/*
 * Runs MpShareService under Robolectric's service controller with a rider session and a share
 * already opened on the stub. It checks that location fixes reach the server and covers each way
 * the service stops. Time moves with idle on the main looper, while waitFor polls in real time for
 * work done off that thread, such as requests to the stub. stoppedWith checks the shared end
 * state: stopped by itself, isRunning false, the stub's share removed, and the text of any stop
 * notification.
 */
package ru.fentatix.motopunkt

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * MpShareService под контроллером сервиса Robolectric: точки, срок, медленный автостоп, STOP.
 * Пакет приложения инструментирован, чтобы его часы (и часы заглушки) шли по часам главного лупера.
 */
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["ru.fentatix.motopunkt"])
class MapShareServiceTest {
    /**
     * A plain rule with no activity; the service is built directly.
     */
    @get:Rule val stub = StubRule("rider")
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val lm get() = app.getSystemService(LocationManager::class.java)

    /**
     * The session, location permission and GPS provider must be ready before the service starts,
     * and the share exists on the stub so that its removal shows a stop.
     */
    @Before fun share() {
        MpApi.loadSession(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        runBlocking { MpApi.shareStart(1, setOf(1), emptySet()) }
    }

    /**
     * Worked case: with expires at now + 60 the service still runs after 30 idled seconds and has
     * stopped after 70.
     */
    private fun start(expires: Long): ServiceController<MpShareService> = Robolectric.buildService(MpShareService::class.java,
        Intent().putExtra(MpShareService.EXTRA_EXPIRES, expires).putExtra(MpShareService.EXTRA_SCOPE, "клуб")).create().startCommand(0, 1)

    /**
     * Location speed is in metres per second, so 60 km/h becomes about 16.7 and 10 km/h about 2.8.
     */
    private fun fix(kmh: Float) = shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 55.79; longitude = 49.12; bearing = 90f; speed = kmh / 3.6f; time = System.currentTimeMillis()
    })

    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    private fun waitFor(cond: () -> Boolean) {
        // Five seconds of wall-clock time, in nanoseconds.
        val end = System.nanoTime() + 5_000_000_000
        while (!cond()) { assertTrue(System.nanoTime() < end); Thread.sleep(20) }
    }

    /** Остановлен сам, сервер узнал; текст события (или null, если события нет). */
    private fun stoppedWith(c: ServiceController<MpShareService>): String? {
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        assertTrue(!MpShareService.isRunning)
        waitFor { stub.api.shares["rider"] == null }
        // The stop event uses the notification one above NOTIF_ID; null means none was posted.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(MpShareService.NOTIF_ID + 1)
        return n?.extras?.getString(Notification.EXTRA_TEXT)
    }

    @Test
    fun pointsReachServerUntilStop() {
        val c = start(stub.api.now() + 3600)
        assertTrue(MpShareService.isRunning)
        fix(60f)
        // Five idled seconds let the service send the fix.
        idle(Duration.ofSeconds(5))
        waitFor { stub.api.shares["rider"]?.lat == 55.79 }
        assertEquals(49.12, stub.api.shares["rider"]!!.lon)
        // A bearing of 90 arrives as heading 90.
        assertEquals(90, stub.api.shares["rider"]!!.heading)
        c.withIntent(Intent().setAction("STOP")).startCommand(0, 2)
        // A manual stop posts no notification and records "manual".
        assertNull(stoppedWith(c))
        assertEquals("manual", MpShareService.prefs(app).getString("last_stop_reason", null))
    }

    /** Выход дошёл до сервера раньше STOP: отказ 401 на запрос, ушедший с токеном, не открывает гейт входа. */
    @Test
    fun stopRefusedAfterLogoutAsksNoLogin() {
        val c = start(stub.api.now() + 3600)
        // The stub forgets every token, as if logout had reached the server first.
        stub.api.tokens.clear()
        val held = CountDownLatch(1)
        val go = CountDownLatch(1)
        // This thread holds the stub's monitor, so requests that lock it block until go is
        // released.
        thread(isDaemon = true) { synchronized(stub.api) { held.countDown(); go.await() } }
        held.await()
        c.withIntent(Intent().setAction("STOP")).startCommand(0, 2)
        // запрос стопа уже у сервера (с токеном), тогда — локальный выход
        waitFor { Thread.getAllStackTraces().keys.any { it.name == "HTTP-Dispatcher" && it.state == Thread.State.BLOCKED } }
        // Logs out locally while the stop request still waits, then releases it so the stub
        // answers.
        MpApi.logout(app)
        go.countDown()
        waitFor { ShadowLog.getLogsForTag("MpShare").any { it.msg.startsWith("stopped") } }
        // The refusal must not raise the login gate.
        assertFalse(GuestGate.ask)
    }

    @Test
    fun expiryStopsWithNotification() {
        val c = start(stub.api.now() + 60)
        fix(60f)
        // 30 seconds is before the expiry at now + 60; 70 in all is past it.
        idle(Duration.ofSeconds(30))
        assertTrue(MpShareService.isRunning)
        idle(Duration.ofSeconds(40))
        assertTrue(stoppedWith(c)!!.contains("Срок сессии истёк"))
    }

    @Test
    fun slowForFifteenMinutesStops() {
        val c = start(stub.api.now() + 3600)
        fix(10f)
        // 14 minutes under 20 km/h keeps it running; 16 passes the 15-minute limit.
        idle(Duration.ofMinutes(14))
        assertTrue(MpShareService.isRunning)
        idle(Duration.ofMinutes(2))
        assertTrue(stoppedWith(c)!!.contains("ниже 20 км/ч дольше 15 минут"))
    }
}
