/*
 * Checks logging in against the server stub from a guest start. It covers the login screen reached
 * through the chat tab, the saved session in SharedPreferences and push-token registration. It
 * also covers refused input and the guest gate raised by an unauthorized write. SavedSessionTest
 * starts with a rider session already stored and checks that the app comes up signed in.
 */
package ru.fentatix.motopunkt

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Вход, сессия, гейт гостя и регистрация пуш-токена против заглушки сервера. */
@RunWith(AndroidJUnit4::class)
class LoginTest {
    private val stub = StubRule()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    /**
     * For a guest the chat tab is locked, and its QR button opens the login screen titled
     * МОТОПУНКТ.
     */
    private fun openLogin() {
        rule.onNodeWithText("Чат").performClick()
        rule.onNodeWithText("Чаты доступны после входа").assertExists()
        rule.onNodeWithText("Войти по QR").performClick()
        rule.onNodeWithText("МОТОПУНКТ").assertExists()
    }

    private fun login(nick: String, pw: String) {
        // Empty values skip typing, leaving that field blank.
        if (nick.isNotEmpty()) rule.onNodeWithText("Ник").performTextInput(nick)
        if (pw.isNotEmpty()) rule.onNodeWithText("Пароль").performTextInput(pw)
        // Several nodes read "Войти"; the last one is clicked.
        rule.onAllNodesWithText("Войти").onLast().performClick()
    }

    @Test
    fun loginSavesSessionRegistersPushAndLeavesGuestMode() {
        openLogin()
        login("rider", "motor123")
        rule.waitGone("МОТОПУНКТ")
        rule.onNodeWithText("Чаты доступны после входа").assertDoesNotExist()
        // The session lives in the "mp_prefs" file, and its token is one the stub maps to rider.
        val prefs = rule.activity.getSharedPreferences("mp_prefs", Context.MODE_PRIVATE)
        assertEquals("rider", prefs.getString("nick", null))
        assertEquals("rider", stub.api.tokens[prefs.getString("token", null)])
        // Push registration finishes later, so this waits until the stub records a token.
        rule.waitMain { stub.api.user("rider")!!.pushTokens.isNotEmpty() }
        assertTrue(stub.api.user("rider")!!.pushTokens.single().startsWith("rsp-"))
    }

    @Test
    fun blankFieldsAreRefused() {
        openLogin()
        login("rider", "")
        // Checked without waiting, unlike the server error in the next test.
        rule.onNodeWithText("Введи ник и пароль.").assertExists()
    }

    @Test
    fun wrongPasswordShowsServerError() {
        openLogin()
        login("rider", "nope")
        rule.waitText("Неверный ник или пароль.")
        // A refused login stores no token.
        assertEquals(null, MpApi.token)
    }

    @Test
    fun unauthorizedWriteRaisesGuestGate() {
        runBlocking { MpApi.saveProfile("Гость", "", "") }
        rule.waitText("Вход для участников")
        rule.onNodeWithText("Позже").performClick()
        rule.onNodeWithText("Вход для участников").assertDoesNotExist()
        // Dismissing with Позже does not suppress the gate: a second failed write raises it again.
        runBlocking { MpApi.saveProfile("Гость", "", "") }
        rule.waitText("Вход для участников")
        rule.onNodeWithText("Войти по QR").performClick()
        rule.onNodeWithText("МОТОПУНКТ").assertExists()
    }
}

/** Сохранённая сессия: приложение стартует уже вошедшим. */
@RunWith(AndroidJUnit4::class)
class SavedSessionTest {
    private val stub = StubRule("rider")
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    @Test
    fun restartsLoggedIn() {
        rule.onNodeWithText("Чат").performClick()
        rule.onNodeWithText("Чаты доступны после входа").assertDoesNotExist()
        assertEquals("rider", MpApi.nick)
    }
}
