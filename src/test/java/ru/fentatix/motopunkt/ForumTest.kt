/*
 * Covers the forum tab against the server stub. A rider session browses sections, topics and
 * posts, votes, replies, quotes and attaches a photo, while a guest session is gated. Pure checks
 * cover the post-body parser, the reply-body builder and loadMore. UI tests find the post list by
 * its scroll-to-index action, bring a post card into view with inPost before acting in it, and
 * wait with until, which lets queued main-thread work run between checks. Afterwards they read
 * stub.api topics, posts, media and notifs to show what the client sent.
 */
package ru.fentatix.motopunkt

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.ComponentDialog
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.fentatix.motopunkt.stub.ApiStub
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Системный «назад» (клавиша в Robolectric сначала снимает фокус с вкладки). */
private fun AndroidComposeTestRule<*, out ComponentActivity>.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

/** Вкладка «Форум» участника: разделы, темы, тема с постами, ответы, тела постов. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class ForumTest {
    /**
     * Signed in as rider, who wrote one of the posts in topic 1, so a vote on it is refused.
     */
    private val stub = StubRule("rider")
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    /**
     * The lazy list is the only node offering scroll-to-index; a getter, so each use queries
     * again.
     */
    private val list get() = rule.onNode(hasScrollToIndexAction())

    /** Прокручивает список к пункту (он может ещё грузиться) и открывает его. */
    private fun open(vararg texts: String) = texts.forEach { t ->
        rule.waitUntil(5000) { runCatching { list.performScrollToNode(hasText(t)) }.isSuccess }
        // onFirst because the same title can show in more than one node.
        rule.onAllNodesWithText(t).onFirst().performClick()
    }

    /** Ждёт условия, прокручивая главный поток (VoteAction идёт через Dispatchers.Main). */
    private fun until(c: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); c() }

    /** Узел в карточке поста с текстом text (карточка прокручивается в экран). */
    private fun inPost(text: String, m: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolls the card in first; a lazy list has no nodes for cards off screen.
        list.performScrollToNode(hasText(text))
        // The parent must contain text but not be the list itself, whose descendants include every
        // card; this pins m to one post card.
        return rule.onNode(m and hasParent(hasAnyDescendant(hasText(text)) and !hasScrollToIndexAction()))
    }

    @Test
    fun sectionsAndClubSectionsOpenTheirTopics() {
        // The forum tab is on screen at start, with no tab click.
        rule.waitText("Общий раздел")
        // A club section listed among the forum's sections opens that club's topics.
        open("Сборы стаи")
        rule.waitText("Сбор стаи в декабре")
        rule.back()
        rule.waitText("Клубные разделы")
        // After back only the section level shows, so the club's topic is gone.
        rule.onNodeWithText("Сбор стаи в декабре").assertDoesNotExist()
    }

    @Test
    fun newTopicShowsServerErrorThenOpens() {
        open("Общий раздел")
        rule.onNodeWithText("＋ Новая тема").performClick()
        // Two characters is under the 5 minimum, so the server's error must show.
        rule.onNodeWithText("Заголовок (5–120)").performTextInput("Ой")
        rule.onNodeWithText("Создать").performClick()
        rule.waitText("Заголовок — от 5 до 120 символов.")
        rule.onNodeWithText("Заголовок (5–120)").performTextReplacement("Зимняя стоянка")
        rule.onNodeWithText("Текст темы").performTextInput("Где храните мотоцикл?")
        rule.onNodeWithText("Создать").performClick()
        // The form closes once the server accepts the topic.
        rule.waitGone("Создать")
        open("Зимняя стоянка")
        rule.waitText("Где храните мотоцикл?")
        // The new topic lands in the section that was opened.
        assertEquals("obshchee", stub.api.topics.last().section)
    }

    @Test
    fun topicLoadsNextPageAndVotes() {
        // Twenty-four extra posts in topic 1, ids 500 to 523, so the topic runs past one page and
        // its last post is "Реплика 24.".
        repeat(24) { stub.api.posts += ApiStub.Post(500 + it, 1, "lena", "Реплика ${it + 1}.", "2026-04-02 10:00", null) }
        open("Общий раздел", "Открытие сезона 2026")
        // The first vote button in the list is the topic's own, in the header.
        val vote = rule.onAllNodesWithContentDescription("Голос").onFirst()
        rule.waitText("Собираемся у набережной")
        vote.performClick()
        until { "rider" in stub.api.topics.first { it.id == 1 }.votes }
        inPost("И я с вами.", hasContentDescription("Голос")).performClick()
        until { "rider" in stub.api.posts.first { it.id == 2 }.votes }
        inPost("rider ✓", hasContentDescription("Голос")).performClick()
        rule.waitText("Нельзя голосовать за своё сообщение.")
        // первая страница — 20 постов (шапка + 20 пунктов); догрузка, когда список подходит к концу
        assertTrue(runCatching { list.performScrollToIndex(26) }.isFailure)
        // Index 20 is the last item of the first page; reaching it loads the next page, after
        // which index 26 exists.
        list.performScrollToIndex(20)
        rule.waitUntil(5000) { runCatching { list.performScrollToIndex(26) }.isSuccess }
        rule.waitText("Реплика 24.")
    }

    @Test
    fun replyQuoteAndPhotoArePostedAndShown() {
        open("Общий раздел", "Открытие сезона 2026")
        rule.waitText("Собираемся у набережной")
        // Starts a reply to post 2; Отмена drops it again.
        inPost("И я с вами.", hasText("Ответить")).performClick()
        rule.onNodeWithText("Ответ на #2").assertExists()
        rule.onNodeWithText("Отмена").performClick()
        rule.onNodeWithText("lena").performClick()
        // Empty text keeps the send button disabled.
        rule.onNodeWithText("Отправить").assertIsNotEnabled()
        rule.onNodeWithText("Сообщение (до 20000 символов)").performTextInput("Встречаемся в десять.")
        rule.onNodeWithText("Отправить").performClick()
        rule.waitGone("Отправить")
        rule.waitText("Встречаемся в десять.")
        rule.onNodeWithText("↩ в ответ на #2 · lena").assertExists()
        assertEquals(2, stub.api.posts.last().parent)
        assertEquals("volk", stub.api.notifs.last().to)

        inPost("И я с вами.", hasText("Цитировать")).performClick()
        rule.onNodeWithText("Ответ с цитатой: lena").assertExists()
        rule.onNodeWithText("Сообщение (до 20000 символов)").performTextInput("Тоже буду.")
        val uri = Uri.parse("content://forum.test/pic.jpg")
        // Encodes a 2×2 bitmap as PNG and serves it from the content Uri that the picker result
        // returns.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        rule.onNodeWithText("📷 Фото").performClick()
        val sa = shadowOf(rule.activity)
        // Delivered on the UI thread; the picker result carries the registered Uri.
        rule.runOnUiThread { sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        rule.waitText("![](http://")
        rule.onNodeWithText("Отправить").performClick()
        rule.waitText("Цитата — lena")
        // single fails unless exactly one file was uploaded in this test.
        val (path, bytes) = stub.api.media.entries.single()
        assertEquals(png.toList(), bytes.toList())
        // цитата поста из блоков — его слова, без JSON
        assertTrue(stub.api.posts.last().body.let { it.startsWith("""[{"t":"quote","a":"lena","x":"И я с вами."}""") && path in it })
        // No node shows raw block JSON.
        rule.onNodeWithText("{\"t\":", substring = true).assertDoesNotExist()
    }

    @Test
    fun postBodiesRenderAndImageOpensViewer() {
        open("Общий раздел", "Открытие сезона 2026")
        rule.waitText("Собираемся у набережной")
        // The seeded topic already holds a quote block and a video block, rendered as labels.
        rule.onNodeWithText("Цитата — rider").assertExists()
        rule.onNodeWithText("Видео — смотреть").assertExists()
        val photo = rule.onAllNodesWithContentDescription("фото").onFirst()
        // Fires the click action directly on the first photo node.
        photo.performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithContentDescription("просмотр фото").assertExists()
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithContentDescription("просмотр фото").assertDoesNotExist()
        photo.performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithContentDescription("просмотр фото").assertExists()
        // The viewer is a ComponentDialog; back through its own dispatcher closes only the viewer
        // and leaves the topic.
        rule.runOnUiThread { (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("просмотр фото").assertDoesNotExist()
        rule.onNodeWithText("И я с вами.").assertExists()
    }
}

/** Гость: гейт вместо новой темы и ответа; «назад» поднимается по уровням. */
@RunWith(AndroidJUnit4::class)
class ForumGuestTest {
    /**
     * No nick: a guest session.
     */
    private val stub = StubRule()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    /**
     * Waits for the login gate and dismisses it with Позже, leaving the screen under it.
     */
    private fun gate() {
        rule.waitText("Вход для участников")
        rule.onNodeWithText("Позже").performClick()
    }

    @Test
    fun guestIsGatedAndBackGoesUp() {
        rule.waitText("Общий раздел")
        // Guests see no club sections.
        rule.onNodeWithText("Клубные разделы").assertDoesNotExist()
        rule.onNodeWithText("Общий раздел").performClick()
        rule.waitText("Открытие сезона 2026")
        rule.onNodeWithText("＋ Новая тема").performClick()
        gate()
        rule.onNodeWithText("Открытие сезона 2026").performClick()
        // A guest sees a login button in place of the write button.
        rule.waitText("Войти, чтобы участвовать")
        rule.onNodeWithText("✍️ Написать в тему").assertDoesNotExist()
        rule.onNodeWithText("Войти, чтобы участвовать").performClick()
        gate()
        // The first back returns to the topic list, the second to the sections.
        rule.back()
        rule.waitText("＋ Новая тема")
        rule.back()
        rule.waitGone("＋ Новая тема")
        rule.onNodeWithText("Общий раздел").assertExists()
    }
}

/** Правила форума: блоки тела поста, тело ответа с цитатой, остановка догрузки. */
@RunWith(AndroidJUnit4::class)
class ForumRulesTest {
    /**
     * A plain rule with no activity; these tests call functions directly.
     */
    @get:Rule val stub = StubRule()

    @Test
    fun parseBlocksReadsEveryBlock() {
        // Each block takes its type from "t"; the last object has no "t" and still reads as text.
        assertEquals(
            listOf(BBBlock.Text("a"), BBBlock.Photo("p.jpg"), BBBlock.Video("v.mp4"), BBBlock.Quote("A", "q"), BBBlock.Ref(7, "B"), BBBlock.Text("x")),
            parseBlocks("""[{"t":"text","x":"a"},{"t":"photo","f":"p.jpg"},{"t":"video","u":"v.mp4"},{"t":"quote","a":"A","x":"q"},{"t":"ref","id":7,"a":"B"},{"x":"x"}]"""),
        )
    }

    @Test
    fun parseBlocksFallsBackToMarkdownImages() {
        // Text that is not block JSON is split around Markdown images, with the surrounding spaces
        // trimmed.
        assertEquals(listOf(BBBlock.Text("до"), BBBlock.Photo("/media/a.jpg"), BBBlock.Text("после")), parseBlocks("до ![](/media/a.jpg) после"))
        // Input that starts like JSON but fails to parse comes back as one text block holding the
        // raw string.
        assertEquals(listOf(BBBlock.Text("[{сломано")), parseBlocks("[{сломано"))
    }

    @Test
    fun replyBodyWithAndWithoutQuote() {
        // With an author and quote, a quote block comes before the text; with nulls, only the text
        // block is built.
        assertEquals("""[{"t":"quote","a":"lena","x":"Буду!"},{"t":"text","x":"Я тоже"}]""", buildReplyBody("lena", "Буду!", "Я тоже"))
        assertEquals("""[{"t":"text","x":"Я тоже"}]""", buildReplyBody(null, null, "Я тоже"))
    }

    @Test
    fun loadMoreStopsWhenNoPostsLeft() = runBlocking {
        val posts = mutableStateOf<List<PostDto>>(emptyList())
        val left = mutableStateOf(0)
        // With left at 0 nothing is fetched.
        loadMore(LazyListState(), 1, mutableStateOf(false), left, posts)
        assertTrue(posts.value.isEmpty())
        left.value = 1
        // With left at 1, one call appends posts 1 and 2 from the stub and brings left back to 0.
        loadMore(LazyListState(), 1, mutableStateOf(false), left, posts)
        assertEquals(listOf(1, 2), posts.value.map { it.id })
        assertEquals(0, left.value)
    }
}
