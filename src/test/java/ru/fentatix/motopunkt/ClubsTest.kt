/*
 * Checks the clubs screens reached from the «Ещё» tab against the server stub: the list, a club's
 * card and its sections, and joining, signed in as lena. A guest run must hit the login gate
 * instead. openMore and waitScrollTo are shared extensions: openMore taps the tab, scrolls the
 * list with waitScrollTo until the row exists, then opens it. Stub club data is changed mid-test
 * to prove the screens reload from the server rather than keep their old state.
 */
package ru.fentatix.motopunkt

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Scrolls the screen's list to the text, waiting while the list may still be loading. */
fun AndroidComposeTestRule<*, *>.waitScrollTo(text: String) =
    waitMain { runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }

/** Opens a row of the «Ещё» list (scrolling to it first). */
fun AndroidComposeTestRule<*, *>.openMore(row: String) {
    // The row may sit below the fold or not be loaded yet, hence the scroll helper before the
    // click.
    onNodeWithText("Ещё").performClick()
    waitScrollTo(row)
    onNodeWithText(row).performClick()
}

/** Клубы: список, карточка клуба, вступление. */
@RunWith(AndroidJUnit4::class)
class ClubsTest {
    private val stub = StubRule("lena")
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    @Test
    fun listOpensDetailAndBackReloads() {
        rule.openMore("Клубы")
        rule.waitText("Ночные ездоки")
        // substring because the list row holds more than the name.
        rule.onNodeWithText("Волжские волки", substring = true).performClick()
        rule.waitText("«Стая держится вместе»")
        rule.onNodeWithText("Президент: volk · члены: 2 · темы: 1").assertExists()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Патч (бывший Президент)"))
        // The card showed two members; adding lena in the stub while the card is open means the
        // list can show "3 чел." after back only if it reloads.
        stub.api.clubs[0].members += ru.fentatix.motopunkt.stub.ApiStub.Member("lena", "member")
        Espresso.pressBack()
        rule.waitText("3 чел.")
    }

    @Test
    fun joinOpenClubApplyToApprovalClubAndRefusal() {
        rule.openMore("Клубы")
        rule.waitText("Волжские волки")
        rule.onNodeWithText("Волжские волки", substring = true).performClick()
        rule.waitText("Вступить в клуб")
        rule.onNodeWithText("Вступить в клуб").performClick()
        rule.waitText("Добро пожаловать в клуб!")
        // The join button is hidden once joining succeeds.
        rule.onNodeWithText("Вступить в клуб").assertDoesNotExist()
        assertTrue(stub.api.clubs[0].members.any { it.nick == "lena" })
        Espresso.pressBack()

        // A pending request from lena makes the server refuse the application as already sent, and
        // the button stays.
        stub.api.clubs[1].requests += "lena"
        rule.waitText("Ночные ездоки")
        rule.onNodeWithText("Ночные ездоки", substring = true).performClick()
        rule.waitText("Подать заявку")
        rule.onNodeWithText("Подать заявку").performClick()
        rule.waitText("Заявка уже отправлена.")
        rule.onNodeWithText("Подать заявку").assertExists()
        // With the request cleared the same button now succeeds and disappears, and requests holds
        // lena exactly once.
        stub.api.clubs[1].requests.clear()
        rule.onNodeWithText("Подать заявку").performClick()
        rule.waitText("Заявка отправлена")
        rule.onNodeWithText("Подать заявку").assertDoesNotExist()
        assertEquals(listOf("lena"), stub.api.clubs[1].requests)
    }

    @Test
    fun clubSectionOpensItsTopicsAndTopic() {
        rule.openMore("Клубы")
        rule.waitText("Волжские волки")
        rule.onNodeWithText("Волжские волки", substring = true).performClick()
        rule.waitText("Разделы клуба")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Сборы стаи"))
        rule.onNodeWithText("Сборы стаи").performClick()
        rule.waitText("Сбор стаи в декабре")
        rule.onNodeWithText("Сбор стаи в декабре").performClick()
        rule.waitText("Обсуждаем зимнюю встречу клуба.")
        // Each back climbs one level: from topic to section topics, then to the club card.
        back()
        rule.waitText("Сбор стаи в декабре")
        back()
        rule.waitText("«Стая держится вместе»")
    }

    /**
     * ForumTest.kt's back extension is private to that file, so this class has its own.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun roleLabels() {
        assertEquals("Президент", roleRuFull("president"))
        assertEquals("Патч", roleRuFull("member"))
        // pastPresident changes only the member label; a president stays "Президент".
        assertEquals("Патч (бывший Президент)", roleRuFull("member", pastPresident = true))
        assertEquals("Президент", roleRuFull("president", pastPresident = true))
        assertEquals("Офицер", roleRuFull("officer"))
        // An unknown role comes back unchanged.
        assertEquals("guest", roleRuFull("guest"))
    }
}

/** Гость у кнопки вступления получает гейт. */
@RunWith(AndroidJUnit4::class)
class ClubsGuestTest {
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The stub is unnamed because this test never reads its data; with no nick the session is a
     * guest.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule()).around(rule)

    @Test
    fun guestJoinAsksToLogIn() {
        rule.openMore("Клубы")
        rule.waitText("Волжские волки")
        rule.onNodeWithText("Волжские волки", substring = true).performClick()
        rule.waitText("Вступить в клуб")
        rule.onNodeWithText("Вступить в клуб").performClick()
        // Checked without waiting: the gate shows as soon as the tap is handled.
        rule.onNodeWithText("Вход для участников").assertExists()
    }
}
