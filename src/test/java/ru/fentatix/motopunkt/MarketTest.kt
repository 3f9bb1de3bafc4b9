/*
 * Checks the market screen of MainActivity against an ApiStub server, signed in as rider: the ad
 * list, its city and price filters, and posting an ad with a photo. Posted ads are verified by
 * reading the last entry of stub.api.topics. MarketGuestTest presses the post button as a guest.
 */
package ru.fentatix.motopunkt

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Барахолка: список, фильтры, новое объявление. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class MarketTest {
    private val stub = StubRule("rider")
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    /**
     * Sets the three filter fields and searches. Each field is cleared first and left blank when
     * its value is empty, so an empty argument drops that filter.
     */
    private fun find(city: String, pmin: String, pmax: String) {
        for ((label, v) in listOf("Город" to city, "от ₽" to pmin, "до ₽" to pmax)) {
            rule.onNodeWithText(label).performTextClearance()
            if (v.isNotEmpty()) rule.onNodeWithText(label).performTextInput(v)
        }
        rule.onNodeWithText("Найти").performClick()
    }

    @Test
    fun listShowsAdsAndFiltersByCityAndPrice() {
        rule.openMore("Барахолка")
        rule.waitText("Шлем Shark, размер M")
        rule.onNodeWithText("15000").assertExists()
        rule.onNodeWithText("Москва").assertExists()
        rule.onNodeWithText("Кофр боковой, пара").assertExists()
        find("Москва", "", "")
        rule.waitGone("Кофр боковой")
        rule.onNodeWithText("Шлем Shark, размер M").assertExists()
        // Only the max price filters now, because the city was cleared: the 15000 ad goes and the
        // cheaper one stays.
        find("", "", "9000")
        rule.waitGone("Шлем Shark")
        rule.onNodeWithText("Кофр боковой, пара").assertExists()
        // A city with '&' and spaces, plus a minimum price of 1, matches no ad.
        find("Нижний Новгород & Co", "1", "")
        rule.waitText("Объявлений пока нет")
    }

    @Test
    fun newAdWithPhotoIsPostedAndRefusalShown() {
        rule.openMore("Барахолка")
        rule.waitText("Шлем Shark")
        rule.onNodeWithText("＋ ВЫЛОЖИТЬ ОБЪЯВЛЕНИЕ").performClick()
        rule.onNodeWithText("Что продаёте?").performTextInput("Руль")
        // A four-letter title is one short of the 5-character minimum.
        rule.onNodeWithText("Выложить").performClick()
        rule.waitText("Заголовок — от 5 до 120 символов.")
        // performTextInput appends, so the title grows past the minimum in the same field.
        rule.onNodeWithText("Что продаёте?").performTextInput(" Renthal 28 мм")
        rule.onNodeWithText("Описание").performTextInput("Новый, в упаковке")
        rule.onNodeWithText("Цена ₽").performTextInput("4500")
        // Three known bytes let the upload be compared byte for byte below.
        val f = File.createTempFile("adv", ".jpg").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        rule.onNodeWithText("📷 Фото").performClick()
        val sa = shadowOf(rule.activity)
        // Answers the picker intent that the click started with RESULT_OK and the file's Uri, as
        // if the user had chosen the file; this runs on the UI thread.
        rule.runOnUiThread { sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))) }
        rule.waitText("Фото прикреплено")
        rule.onNodeWithText("Выложить").performClick()
        // заголовок стоит и в поле диалога: ждём, пока диалог закроется и карточка встанет в список
        rule.waitGone("Новое объявление")
        rule.waitText("Руль Renthal 28 мм")
        val ad = stub.api.topics.last()
        // The ad lands in section baraholka, with the price stored as a string.
        assertEquals(listOf("baraholka", "Новый, в упаковке", "4500"), listOf(ad.section, ad.body, ad.price))
        assertEquals(listOf<Byte>(9, 8, 7), ad.image!!.toList())
    }
}

/** Гость не выкладывает объявление: гейт. */
@RunWith(AndroidJUnit4::class)
class MarketGuestTest {
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * StubRule with no nick saves no token, so the app runs as a guest.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule()).around(rule)

    @Test
    fun guestPostAsksToLogIn() {
        rule.openMore("Барахолка")
        rule.onNodeWithText("＋ ВЫЛОЖИТЬ ОБЪЯВЛЕНИЕ").performClick()
        rule.onNodeWithText("Вход для участников").assertExists()
        rule.onNodeWithText("Новое объявление").assertDoesNotExist()
    }
}
