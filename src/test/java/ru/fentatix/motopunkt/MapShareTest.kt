/*
 * Drives the map tab of MainActivity against an ApiStub server, signed in as rider: the WebView
 * page and its JavaScript bridge, then turning location sharing on, extending it and stopping it.
 * Tests seed and check server state directly through stub.api.shares. Service starts are read from
 * Robolectric's shadow application, where nextStartedService takes the queued intent and
 * peekNextStartedService leaves it in place.
 */
package ru.fentatix.motopunkt

import android.Manifest
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.fentatix.motopunkt.stub.ApiStub
import kotlin.concurrent.thread

/** Вкладка «Карта»: страница карты и JS-мост, экран показа местоположения (вкл., продление, выкл.). */
@RunWith(AndroidJUnit4::class)
class MapShareTest {
    private val stub = StubRule("rider")
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * StubRule is the outer rule, so prefs, the token and the server base are all set before
     * MainActivity launches and reads them.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Depth-first search of the view tree for the first WebView. Children are tried in order, and
     * null comes back only when no WebView is found.
     */
    private fun webView(v: View = rule.activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** Мост WebView зовёт со своего потока — так же и здесь. */
    private fun bridge(call: MapBridge.() -> Unit) {
        rule.waitForIdle()
        // This is the object registered under MpBridge, the name the page calls. The join below
        // blocks until the call has returned.
        val b = shadowOf(webView()!!).getJavascriptInterface("MpBridge") as MapBridge
        thread { b.call() }.join()
    }

    /**
     * Opens the share screen and waits for a club row, so tests click only after the screen has
     * loaded.
     */
    private fun openShare() {
        rule.onNodeWithText("Карта").performClick()
        rule.onNodeWithText("Показать местоположение").performClick()
        rule.waitText("Волжские волки")
    }

    @Test
    fun mapPageLinksOpenDmAndTripChatAndBackReturnsToMap() {
        // Seeds a live share for volk so the map page lists volk with a message link; the test
        // reads id 2 and nick volk from that link.
        stub.api.shares["volk"] = ApiStub.Share(stub.api.now() + 3600, "клуб", listOf(1), emptyList(), 53.2, 50.1, 90)
        rule.onNodeWithText("Карта").performClick()
        rule.waitForIdle()
        // Страницу берём так же, как WebView: её адрес и заголовок Authorization.
        val web = shadowOf(webView()!!)
        // The tab must load exactly MpApi.mapUrl(). The fetch copies its headers because ApiStub
        // routes /map through r.user(), which answers 401 without a known bearer token.
        assertEquals(MpApi.mapUrl(), web.lastLoadedUrl)
        val req = Request.Builder().url(web.lastLoadedUrl).headers(web.lastAdditionalHttpHeaders.toHeaders()).build()
        val page = MpApi.http.newCall(req).execute().body!!.string()
        // groupValues is [whole match, id, nick], so drop(1) gives [2, volk].
        val dm = Regex("MpBridge\\.openDm\\((\\d+), '(\\w+)'\\)").find(page)!!.groupValues
        val trip = Regex("MpBridge\\.openTripChat\\((\\d+)\\)").find(page)!!.groupValues
        assertEquals(listOf("2", "volk"), dm.drop(1))

        // A DM opened from the map stacks on the DM list: the first back lands there, and only the
        // second returns to the map.
        bridge { openDm(dm[1].toInt(), dm[2]) }
        rule.waitText("Диалог — volk")
        rule.onNodeWithText("< Назад").performClick()
        rule.onNodeWithText("Личные сообщения").assertExists()
        rule.onNodeWithText("< Назад").performClick()
        rule.onNodeWithText("Показать местоположение").assertExists()

        bridge { openTripChat(trip[1].toInt()) }
        rule.waitText("Чат поездки")
        rule.onAllNodesWithText("←").onFirst().performClick()
        rule.onNodeWithText("Показать местоположение").assertExists()
    }

    @Test
    fun showLocationAsksAccessThenStartsForChosenClubAndHours() {
        openShare()
        rule.onNodeWithText("Демонстрация местоположения выключена").assertExists()
        rule.onNodeWithText("ПОКАЗЫВАТЬ МЕСТОПОЛОЖЕНИЕ").performClick()
        rule.onNodeWithText("Доступ к геопозиции").assertExists()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        rule.onNodeWithText("Продолжить").performClick()
        // Аудитория не выбрана — сервер отказывает, показ не включается.
        rule.waitText("Выбери хотя бы один клуб или поездку.")
        // Nothing is queued after the refusal, so the nextStartedService read below sees the start
        // made by this test.
        assertNull(shadowOf(app).nextStartedService)

        rule.onNodeWithText("Волжские волки").performClick()
        rule.onNodeWithText("12 часов").performClick()
        rule.onNodeWithText("ПОКАЗЫВАТЬ МЕСТОПОЛОЖЕНИЕ").performClick()
        rule.waitText("Тебя видят: клуб «Волжские волки»")
        val share = stub.api.shares["rider"]!!
        // The expiry must lie 12 hours ahead minus at most a minute, that is 43140 to 43200
        // seconds, which allows for the request's delay.
        assertTrue(share.expiresTs - stub.api.now() in 12 * 3600 - 60..12 * 3600)
        // The service receives exactly the expiry and scope that the server stored.
        val svc = shadowOf(app).nextStartedService
        assertEquals(MpShareService::class.java.name, svc.component!!.className)
        assertEquals(share.expiresTs, svc.getLongExtra(MpShareService.EXTRA_EXPIRES, 0))
        assertEquals(share.scope, svc.getStringExtra(MpShareService.EXTRA_SCOPE))
        rule.onNodeWithText("ВЫКЛЮЧИТЬ (немедленный отзыв)").assertExists()
    }

    @Test
    fun whileSharingExtendCloseAndStopAfterQuestion() {
        stub.api.shares["rider"] = ApiStub.Share(stub.api.now() + 3600, "клуб «Волжские волки»", listOf(1), emptyList())
        openShare()
        rule.waitText("Показ включён до")
        rule.onNodeWithText("8 часов").performClick()
        rule.onNodeWithText("Продлить").performClick()
        // peek waits without taking the intent; the className check below takes it.
        rule.waitUntil(5000) { shadowOf(app).peekNextStartedService() != null }
        // More than 7 hours ahead passes whether extending sets the expiry to 8 hours or adds 8 to
        // the hour left (9 hours); a missing extension fails.
        assertTrue(stub.api.shares["rider"]!!.expiresTs > stub.api.now() + 7 * 3600)
        assertEquals(MpShareService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        rule.onNodeWithText("Закрыть").performClick()
        rule.onNodeWithText("Показать местоположение").performClick()

        rule.waitText("ВЫКЛЮЧИТЬ")
        rule.onNodeWithText("ВЫКЛЮЧИТЬ (немедленный отзыв)").performClick()
        rule.onNodeWithText("Прекратить показывать местоположение?").assertExists()
        rule.onNodeWithText("Продолжить показ").performClick()
        assertNotNull(stub.api.shares["rider"])
        rule.onNodeWithText("ВЫКЛЮЧИТЬ (немедленный отзыв)").performClick()
        rule.onNodeWithText("Да, прекратить").performClick()
        rule.waitText("Демонстрация местоположения выключена")
        assertNull(stub.api.shares["rider"])
        // Stopping also sends the service an intent with action STOP.
        assertEquals("STOP", shadowOf(app).nextStartedService.action)
    }
}
