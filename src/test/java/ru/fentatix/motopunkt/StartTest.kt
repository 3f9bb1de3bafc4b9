/*
 * Checks app start without StubRule, so no policy flag is saved and the policy gate shows first.
 * Accepting reveals the tabs and is remembered across recreation, declining finishes the activity,
 * and back asks before leaving.
 */
package ru.fentatix.motopunkt

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Старт приложения: гейт политики, вкладки, выход по «назад». */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun accept() {
        rule.onNodeWithText("Политика и правила").assertExists()
        rule.onNodeWithText("Согласен").performClick()
        rule.waitForIdle()
        // Also runs whatever the click queued on the paused main looper, before the checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun policyAcceptShowsTabsAndIsRemembered() {
        accept()
        // onFirst tolerates a label that is found on more than one node.
        for (t in listOf("Форум", "Чат", "Карта", "Ещё")) rule.onAllNodesWithText(t).onFirst().assertExists()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Политика и правила").assertDoesNotExist()
        rule.onAllNodesWithText("Ещё").onFirst().assertExists()
        assertTrue(rule.activity.getSharedPreferences("mp_prefs", Context.MODE_PRIVATE).getBoolean("policy_accepted", false))
    }

    @Test
    fun policyDeclineFinishes() {
        rule.onNodeWithText("Отказаться").performClick()
        // Declining finishes the activity straight away, with no further dialog.
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun backAsksToExit() {
        accept()
        Espresso.pressBack()
        rule.onNodeWithText("Выйти из МотоПункта?").assertExists()
        rule.onNodeWithText("Остаться").performClick()
        rule.onNodeWithText("Выйти из МотоПункта?").assertDoesNotExist()
        assertFalse(rule.activity.isFinishing)
        Espresso.pressBack()
        rule.onNodeWithText("Выйти").performClick()
        assertTrue(rule.activity.isFinishing)
    }
}
