/*
 * Covers the More tab of MainActivity against an ApiStub server, signed in as rider: menu rows,
 * profile and avatar, theme choice, notifications and their settings, private messages, and
 * logout. MoreGuestTest checks the member rows as a guest. Most tests act through the UI and then
 * read the server's state in stub.api. Others change that state there and wait for the UI to catch
 * up with waitText or waitMain.
 */
package ru.fentatix.motopunkt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fentatix.motopunkt.stub.ApiStub
import ru.fentatix.motopunkt.ui.DarkP
import ru.fentatix.motopunkt.ui.LightP
import ru.fentatix.motopunkt.ui.MpBg
import ru.fentatix.motopunkt.ui.ThemeMode
import ru.fentatix.motopunkt.ui.ThemeState
import java.io.File

/** Вкладка «Ещё»: профиль, тема, уведомления, настройки, ЛС, выход. */
@RunWith(AndroidJUnit4::class)
class MoreTest {
    private val stub = StubRule("rider")
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)
    /**
     * This is a getter, not a stored val, because stub.api is lateinit and set only in
     * StubRule.before(). That runs after this class is constructed, so reading it at construction
     * would throw.
     */
    private val api get() = stub.api

    private fun open(row: String) = rule.openMore(row)

    @Test
    fun menuShowsCommunityRowsAndTripsForTripUser() {
        rule.onNodeWithText("Ещё").performClick()
        rule.waitScrollTo("Поездки")
        for (r in listOf("Профиль", "Личные сообщения", "Клубы", "Барахолка"))
            // performScrollToNode fails when no such row exists, so each call asserts that the row
            // is in the menu.
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(r))
    }

    @Test
    fun profileLoadsSavesTrimmedAndUploadsAvatar() {
        open("Профиль")
        rule.waitText("Иван Петров")
        // Two spaces, 70 letters, two spaces: the saved name must be exactly 60 letters. That
        // holds only if the spaces are trimmed before the cut; cutting first would keep 58
        // letters.
        rule.onNodeWithText("Настоящее имя").performTextReplacement("  " + "Я".repeat(70) + "  ")
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        rule.waitText("Профиль сохранён.")
        assertEquals("Я".repeat(60), api.user("rider")!!.realName)

        val f = File.createTempFile("ava", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        rule.onNodeWithText("Сменить аватарку").performClick()
        val sa = shadowOf(rule.activity)
        // Returns the chosen file to the picker intent that the click started.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        rule.waitText("Аватарка загружена.")
        // The avatar path the server saved is the key for the uploaded bytes in media, all 4 of
        // them.
        assertEquals(4, api.media[api.user("rider")!!.avatar]!!.size)
    }

    @Test
    fun themeRecoloursAtOnceAndIsKept() {
        open("Светлая")
        rule.waitForIdle()
        // The palette switches as soon as the row is chosen, before any recreation.
        assertEquals(LightP.bg, MpBg)
        // After recreation, both the mode and the theme_mode pref must still be light.
        rule.activityRule.scenario.recreate()
        assertEquals(ThemeMode.LIGHT, ThemeState.mode)
        assertEquals("light", rule.activity.getSharedPreferences("mp_prefs", Context.MODE_PRIVATE).getString("theme_mode", null))
    }

    @Test
    fun systemNightSwitchKeepsTheOpenScreenAndTurnsDark() {
        open("Системная — днём светлая, ночью тёмная")
        rule.waitForIdle()
        // With day qualifiers, the system setting resolves to the light palette.
        assertEquals(LightP.bg, MpBg)
        val before = rule.activity
        open("Личные сообщения")
        rule.waitText("Привет! Едешь на сбор?")
        rule.onNodeWithText("volk").performClick()
        rule.waitText("Диалог — volk")
        RuntimeEnvironment.setQualifiers("+night")
        rule.waitForIdle()
        // Switching to night must not recreate the activity: the same instance turns dark and
        // keeps the open DM thread.
        assertSame(before, rule.activity)
        assertEquals(DarkP.bg, MpBg)
        rule.onNodeWithText("Диалог — volk").assertExists()
    }

    @Test
    fun notificationsListAndRefresh() {
        open("Уведомления")
        rule.waitText("volk · Какое масло лить зимой?")
        // This notice is added on the server after the first load, so only a refresh shows it.
        api.notifs += ApiStub.Notif(77, "rider", 1, "lena", "Новый ответ", "2026-12-17 10:00")
        rule.onNodeWithText("Обновить").performClick()
        rule.waitText("lena · Открытие сезона 2026")
    }

    @Test
    fun notificationSettingsDefaultsAndSave() {
        open("Настройки уведомлений")
        rule.waitText("Новости сообщества")
        // Toggles are found by position: 4 is news and 3 is auto-subscribe, going by the server
        // keys asserted below, so reordering the toggles breaks these checks.
        rule.onAllNodes(isToggleable())[4].assertIsOff()
        rule.onAllNodes(isToggleable())[0].assertIsOn()
        rule.onAllNodes(isToggleable())[4].performClick()
        rule.waitMain { api.user("rider")!!.notify["news"] == 1 }
        rule.onAllNodes(isToggleable())[3].performClick()
        rule.waitMain { api.user("rider")!!.notify["notify_auto_sub"] == 0 }
        Espresso.pressBack()
        open("Настройки уведомлений")
        // The screen reloads settings when reopened, so the assertion is retried until it passes
        // or the wait ends.
        rule.waitMain { runCatching { rule.onAllNodes(isToggleable())[4].assertIsOn() }.isSuccess }
        rule.onAllNodes(isToggleable())[3].assertIsOff()
    }

    @Test
    fun privateMessagesListThreadSendPollAndFailedSend() {
        open("Личные сообщения")
        rule.waitText("Привет! Едешь на сбор?")
        rule.onNodeWithText("volk").performClick()
        rule.waitText("Диалог — volk")
        rule.waitText("Привет! Едешь на сбор?")
        // volk отвечает до следующего опроса, rider пишет раньше, чем увидел ответ
        api.dms += ApiStub.Dm(api.id(), "volk", "rider", "Отлично, ждём", 1765900100)
        rule.onNodeWithText("Сообщение…").performTextInput("Еду!")
        rule.onNodeWithText("Отправить").performClick()
        rule.waitText("Еду!")
        assertTrue(api.dms.any { it.from == "rider" && it.body == "Еду!" })
        // Moves the compose clock 6 seconds forward so the thread's next poll runs.
        rule.mainClock.advanceTimeBy(6000)
        rule.waitText("Отлично, ждём")
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        // The reply, stored before the send, must sit above Еду! even though it reached the screen
        // later.
        assertTrue(top("Отлично, ждём") < top("Еду!"))
        // With the server stopped the send fails, and the typed text must stay on screen.
        api.stop()
        rule.onAllNodesWithText("Сообщение…").onLast().performTextInput("Не дойдёт")
        rule.onNodeWithText("Отправить").performClick()
        rule.waitText("Сеть недоступна")
        rule.onNodeWithText("Не дойдёт").assertExists()
    }

    @Test
    fun logoutMakesTheAppAGuest() {
        api.shares["rider"] = ApiStub.Share(api.now() + 3600, "клуб «Волжские волки»", listOf(1), emptyList())
        open("Выйти")
        rule.waitMain { MpApi.token == null }
        // Logout removed the session token from the server.
        assertTrue(api.tokens.isEmpty())
        // показ снят на сервере до выхода, хотя STOP сервису ещё не дошёл
        assertNull(api.shares["rider"])
        rule.waitScrollTo("Гость")
        rule.onNodeWithText("Вход для участников").assertDoesNotExist()
        // The saved token is cleared from prefs as well.
        assertNull(rule.activity.getSharedPreferences("mp_prefs", Context.MODE_PRIVATE).getString("token", null))
        rule.onAllNodesWithText("Чат").onFirst().performClick()
        rule.onNodeWithText("Чаты доступны после входа").assertExists()
    }
}

/** Гость в «Ещё»: строки для участников ведут в гейт. */
@RunWith(AndroidJUnit4::class)
class MoreGuestTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule()).around(rule)

    @Test
    fun memberRowsAskGuestToLogIn() {
        rule.onNodeWithText("Ещё").performClick()
        rule.onNodeWithText("Личные сообщения").performClick()
        rule.onNodeWithText("Вход для участников").assertExists()
        // For a guest, the Trips row is not shown at all.
        rule.onNodeWithText("Поездки").assertDoesNotExist()
    }
}
