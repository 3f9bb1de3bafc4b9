/*
 * Exercises the trips screens from the More tab against an ApiStub server, once as rider and once
 * as volk, the organiser of seeded trip 1. TripsCase holds the shared rule chain and helpers, and
 * each subclass passes its nick to StubRule, which saves that user's session. Tests drive the UI
 * and then read trip state directly from stub.api.trips, mostly through volga.
 */
package ru.fentatix.motopunkt

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import ru.fentatix.motopunkt.stub.ApiStub

/** Поездки из «Ещё»: список, новая поездка, участие, выход, приглашение, маршрут, чат поездки. */
@RunWith(AndroidJUnit4::class)
abstract class TripsCase(nick: String) {
    private val stub = StubRule(nick)
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)
    protected val api get() = stub.api
    /**
     * Looked up again on each read, so it reflects the server's current trip 1.
     */
    protected val volga get() = api.trips.first { it.id == 1 }

    protected fun openTrips() = rule.openMore("Поездки")

    /**
     * Waits for Участники so the detail screen has loaded before a test taps on it.
     */
    protected fun openTrip(name: String) {
        openTrips()
        rule.waitText(name)
        rule.onNodeWithText(name).performClick()
        rule.waitText("Участники")
    }

    /**
     * Scrolls the one scrollable container to the row first, since detail rows can lie below the
     * visible area; onNode fails if several containers scroll.
     */
    protected fun tap(text: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }
}

class TripsRiderTest : TripsCase("rider") {
    @Test
    fun listComesFromServerWithEmptyTextAndNewTripButton() {
        openTrips()
        rule.waitText("Волга — Жигули")
        rule.onNodeWithText("+ Поездка").assertExists()
        rule.onNodeWithText("Пока ни одной поездки", substring = true).assertDoesNotExist()
        rule.onNodeWithText("←").performClick()
        // Emptying the server list and reopening shows that the list is fetched again on each
        // visit.
        api.trips.clear()
        openTrips()
        rule.waitText("Пока ни одной поездки — создай первую!")
    }

    @Test
    fun newTripIsCreatedOnServerAndListed() {
        openTrips()
        rule.waitText("Волга — Жигули")
        rule.onNodeWithText("+ Поездка").performClick()
        rule.onNodeWithText("Название поездки").performTextInput("Казань — Свияжск")
        rule.onNodeWithText("Маршрут, сбор, темп…").performTextInput("Сбор у кремля в 9:00")
        // Four date fields in two pairs: an even i goes to a с field and an odd i to a по field,
        // while i / 2 picks the pair, so i = 2 fills the second с. The assertion below expects the
        // first date as planFrom and the last as tripTo.
        listOf("2026-05-01", "2026-05-10", "2026-06-01", "2026-06-02").forEachIndexed { i, d ->
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(if (i % 2 == 0) "с" else "по"))
            rule.onAllNodesWithText(if (i % 2 == 0) "с" else "по")[i / 2].performTextInput(d)
        }
        // Makes the trip invitation-only, which is asserted below as open false.
        tap("По приглашениям")
        tap("Создать поездку")
        // The name is also in the dialog's field, so the test waits for the dialog to close first.
        rule.waitGone("Новая поездка")
        rule.waitText("Казань — Свияжск")
        val t = api.trips.single { it.name == "Казань — Свияжск" }
        assertEquals(listOf("rider", "Сбор у кремля в 9:00", "2026-05-01", "2026-06-02", false),
            listOf(t.organizer, t.description, t.planFrom, t.tripTo, t.open))
        // The creator is the only member, with status rider.
        assertEquals(mapOf("rider" to "rider"), t.members)
    }

    @Test
    fun joinAddsRiderAndLeaveReturnsToList() {
        openTrip("Волга — Жигули")
        tap("Принимаю участие")
        rule.waitText("Ты в составе поездки — добро пожаловать!")
        rule.waitText("Выйти из поездки")
        rule.onNodeWithText("rider").assertExists()
        assertEquals("rider", volga.members["rider"])
        tap("Выйти из поездки")
        rule.waitText("+ Поездка")
        assertNull(volga.members["rider"])
    }

    @Test
    fun refusedJoinShowsServerError() {
        // Trip 7 is closed and rider has already declined, so the join must be refused and
        // declined kept.
        api.trips += ApiStub.Trip(7, "Ночной марш", "", "volk", "2026-05-01", "2026-05-02", "2026-07-01", "2026-07-01", false,
            mutableMapOf("volk" to "rider", "rider" to "declined"), emptyList())
        openTrip("Ночной марш")
        tap("Принимаю участие")
        rule.waitText("Поездка только по приглашениям.")
        assertEquals("declined", api.trips.last().members["rider"])
    }

    @Test
    fun invitedRiderAnswersAndAnswerIsStored() {
        volga.members["rider"] = "invited"
        openTrip("Волга — Жигули")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Принять"))
        tap("Отклонить")
        rule.waitText("Приглашение отклонено.")
        assertEquals("declined", volga.members["rider"])
    }

    @Test
    fun recountShowsRouteLengthFromServer() {
        openTrip("Волга — Жигули")
        tap("ПЕРЕСЧИТАТЬ МАРШРУТ")
        rule.waitText("Маршрут построен:")
        // The shown length must match the server's routeKm exactly as formatted.
        rule.onNodeWithText("Маршрут построен: ${volga.routeKm} км.").assertExists()
    }

    @Test
    fun scenicProfileAndAvoidFlagsGoToRoute() {
        openTrip("Волга — Жигули")
        tap("ПЕРЕСЧИТАТЬ МАРШРУТ")
        rule.waitText("Маршрут построен:")
        val fast = volga.routeKm!!
        tap("Живописный (иначе быстрый)")
        tap("Без паромов")
        tap("ПЕРЕСЧИТАТЬ МАРШРУТ")
        // Waits for the new length, since the previous text also matches the label.
        rule.waitMain { volga.routeKm != fast }
        rule.waitText("Маршрут построен: ${volga.routeKm} км.")
        // The two options together are expected to scale the fast length by 1.3 and 1.1, so 100 km
        // becomes 143 km, within 0.2 km.
        assertEquals(fast * 1.3 * 1.1, volga.routeKm!!, 0.2)
    }
}

class TripsOrganiserTest : TripsCase("volk") {
    @Test
    fun organiserCannotLeave() {
        openTrip("Волга — Жигули")
        tap("Выйти из поездки")
        rule.waitText("Организатор не может выйти из своей поездки.")
        // The refusal leaves volk's status unchanged.
        assertEquals("rider", volga.members["volk"])
    }

    @Test
    fun organiserInvitesRiderByNick() {
        openTrip("Волга — Жигули")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Ник"))
        rule.onNodeWithText("Ник").performTextInput("rider")
        tap("Пригласить")
        rule.waitText("Приглашение отправлено.")
        assertEquals("invited", volga.members["rider"])
        // After that, the members list shows rider's invitation.
        rule.waitText("приглашение")
    }

    @Test
    fun tripChatOpensInChatTab() {
        openTrip("Волга — Жигули")
        tap("Чат поездки")
        rule.waitText("Пока тихо.")
        // The trip chat opens inside the Chat tab, which becomes the selected tab.
        rule.onNode(hasText("Чат") and isSelected()).assertExists()
        rule.onNodeWithText("Чат поездки").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("Выезд в 8")
        rule.onNodeWithText("➤").performClick()
        rule.waitText("Выезд в 8")
        assertEquals("trip-1", api.chat.last().channel)
        rule.onNodeWithText("✕ Закрыть").performClick()
        rule.waitText("Всем привет!")
        // Closing returns to the general chat in the same tab.
        rule.onNodeWithText("Общий чат").assertExists()
    }
}
