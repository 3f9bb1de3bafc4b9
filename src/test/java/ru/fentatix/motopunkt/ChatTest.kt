/*
 * Drives the chat tab of MainActivity against the server stub, signed in as rider, and checks both
 * the screen and the stub's stored state. Each test starts the activity through the rule chain and
 * opens the tab with open. It then acts through the single text field and buttons found by their
 * labels. say writes messages straight into the stub, so the screen sees them only on its next
 * load. Asserts read stub.api lists and maps after UI actions to show what reached the server.
 */
package ru.fentatix.motopunkt

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.fentatix.motopunkt.stub.ApiStub
import java.io.File

/** Вкладка «Чат» против заглушки сервера, вход как rider; экран высокий, чтобы пилюли реакций не уходили под поле ввода. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class ChatTest {
    /**
     * Wrapped outside the activity rule by chain, so the stub is set up before MainActivity
     * launches and torn down after it.
     */
    private val stub = StubRule("rider")
    /**
     * Not annotated itself: it runs only inside chain, which fixes its order relative to stub.
     */
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    /**
     * A getter, so each use queries again; onNode fails if more than one node accepts text input.
     */
    private val field get() = rule.onNode(hasSetTextAction())
    /**
     * Writes into the stub's "common" chat with a fresh id and the stub's current time, bypassing
     * the UI.
     */
    private fun say(author: String, body: String, replyTo: Int? = null) =
        stub.api.chat.add(ApiStub.ChatMsg(stub.api.id(), "common", author, body, stub.api.now(), replyTo))
    /**
     * wait must be text that shows only once the tab has loaded; the default comes from the seeded
     * chat.
     */
    private fun open(wait: String = "Всем привет!") { rule.onNodeWithText("Чат").performClick(); rule.waitText(wait) }
    private fun send(text: String) { field.performTextInput(text); rule.onNodeWithText("➤").performClick() }

    @Test
    fun emptyHintThenPolledMessages() {
        stub.api.chat.clear()
        open("Пока тихо.")
        say("lena", "Кто на заправке?")
        // The message was added after the first load, so only a later refresh can show it; the
        // test relies on 5100 ms of test clock triggering one.
        rule.mainClock.advanceTimeBy(5100)
        rule.waitText("Кто на заправке?")
        rule.waitGone("Пока тихо.")
    }

    @Test
    fun sendAndFailureKeepsText() {
        open()
        // 1001 characters exceed the limit and the field stays empty, so over-long input is
        // refused whole rather than cut.
        field.performTextReplacement("x".repeat(1001))
        field.assert(hasText(""))
        send("Еду!")
        rule.waitText("Еду!")
        assertEquals("Еду!", stub.api.chat.last().body)
        // Together with "Еду!" these make twenty rider messages, so the next send is refused with
        // the per-minute limit.
        repeat(19) { say("rider", "спам $it") }
        send("Ещё")
        rule.waitText("Не больше 20 сообщений в минуту.")
        // A failed send leaves the typed text in the field.
        field.assert(hasText("Ещё"))
    }

    @Test
    fun replyAndMentions() {
        open()
        // The last reply button belongs to lena's message, the last in the seeded chat.
        rule.onAllNodesWithText("Ответить").onLast().performClick()
        rule.onNodeWithText("↩ Ответ lena: Я, если не будет дождя.").assertExists()
        field.assert(hasText("@lena, "))
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithText("↩ Ответ lena", substring = true).assertDoesNotExist()
        rule.onAllNodesWithText("Ответить").onLast().performClick()
        // Still exactly "@lena, " after cancelling and replying again, so the mention is not added
        // twice.
        field.assert(hasText("@lena, "))
        send("держим кулаки")
        rule.waitText("@lena, держим кулаки")
        // The mention stays part of the body, and replyTo holds the id of lena's message, 2.
        assertEquals(2, stub.api.chat.last().replyTo)
        // The field is empty after the send, so "@v" filters suggestions to nicks starting with v;
        // choosing one replaces the partial token with "@volk, ".
        field.performTextInput("@v")
        rule.onNodeWithText("@lena").assertDoesNotExist()
        rule.onNodeWithText("@volk").performClick()
        field.assert(hasText("@volk, "))
        // A bare "@" lists every nick again; the single ✕ on screen then closes the list.
        field.performTextInput("@")
        rule.onNodeWithText("@lena").assertExists()
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithText("@lena").assertDoesNotExist()
    }

    @Test
    fun reactionsToggleAllBranches() {
        open()
        // The asserts below read these same map objects after each click, so they depend on the
        // stub changing the maps in place.
        val first = stub.api.chat[0].reactions
        val second = stub.api.chat[1].reactions
        rule.onNodeWithText("+👍").performClick()       // новая: 1, моя
        rule.waitGone("+👍")
        assertEquals(setOf("rider"), first["👍"])
        // Two "👍 1" pills exist now, one per message; the first is message 0.
        rule.onAllNodesWithText("👍 1").onFirst().performClick()   // своя единственная: снята
        rule.waitText("+👍")
        // Removing the last reactor removes the key, not just empties its set.
        assertEquals(null, first["👍"])
        rule.onNodeWithText("👍 1").performClick()      // чужая: 2, моя
        rule.waitText("👍 2")
        assertEquals(setOf("volk", "rider"), second["👍"])
        rule.onNodeWithText("👍 2").performClick()      // своя из двух: 1, не моя
        rule.waitGone("👍 2")
        rule.onNodeWithText("👍 1").assertExists()
        assertEquals(setOf("volk"), second["👍"])
    }

    @Test
    fun quoteJumpsToOriginal() {
        // Twenty-five later messages push message 1 far enough that the lazy list has not composed
        // it when the chat opens.
        repeat(25) { say("volk", "Сообщение $it") }
        say("lena", "Вспомнила", replyTo = 1)
        open("Вспомнила")
        rule.onNodeWithText("Всем привет! Кто завтра катается?").assertDoesNotExist()
        // The last quote starting "↩ volk" is the one in lena's reply; clicking it must scroll the
        // list until the original is composed.
        rule.onAllNodesWithText("↩ volk", substring = true).onLast().performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Всем привет! Кто завтра катается?").fetchSemanticsNodes().isNotEmpty() }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun emojiPanelInsertsAtCursorAndRemembers() {
        open()
        field.performTextInput("ab")
        field.performTextInputSelection(TextRange(1))
        rule.onNodeWithText("😀").performClick()
        // The recent row is empty at first, so the panel shows its hint.
        rule.onNodeWithText("Здесь появятся", substring = true).assertExists()
        rule.onNodeWithText("😎").performClick()
        field.assert(hasText("a😎b"))
        rule.onNodeWithText("Здесь появятся", substring = true).assertDoesNotExist()
        // Exact match only: one 😎 in the full panel and one in the recent row; the field's text
        // "a😎b" does not count.
        assertEquals(2, rule.onAllNodesWithText("😎").fetchSemanticsNodes().size)
    }

    @Test
    fun attachmentIsUploadedAndSent() {
        open()
        val f = File(rule.activity.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        rule.onNodeWithText("📎").performClick()
        val act = shadowOf(rule.activity)
        // Answers the picker request started by 📎 with a result carrying the file's Uri.
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        rule.waitText("📎 photo.jpg")
        rule.onNodeWithContentDescription("photo.jpg").assertExists()
        val m = stub.api.chat.last()
        assertEquals("image", m.ftype)
        // The stub keeps uploads under the message's file key, and they match the written file
        // byte for byte.
        assertEquals(listOf<Byte>(1, 2, 3), stub.api.media[m.file]!!.toList())
    }

    @Test
    fun insertEmojiCap() {
        // 999 characters with the cursor at the end: one below the 1000 limit.
        val tv = mutableStateOf(TextFieldValue("x".repeat(999), TextRange(999)))
        val tick = mutableStateOf(0)
        // 🔥 lies outside the Basic Multilingual Plane, so it takes two UTF-16 chars and 1001 would
        // exceed the limit; the text is unchanged.
        InsertEmoji("🔥", rule.activity, tv, tick)()
        assertEquals(999, tv.value.text.length)
        InsertEmoji("!", rule.activity, tv, tick)()
        assertEquals(1000, tv.value.text.length)
        // tick rises on both calls, including the refused one.
        assertEquals(2, tick.value)
        assertEquals(setOf("🔥", "!"), usedEmoji(rule.activity).toSet())
    }
}
