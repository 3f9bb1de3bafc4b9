package ru.fentatix.motopunkt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Гейт для гостя: при попытке действия, требующего аккаунт, показываем
 *  короткий «залогиньтесь», пока токена нет. */
object GuestGate {
    var ask by mutableStateOf(false)
        private set
    // Счётчик смены auth-состояния (значение не важно, важен повод
    // рекомпозиции): isGuest читает его, чтобы перечитать token.
    var authTick by mutableStateOf(0)
        private set
    /**
     * Call after the token changes; Compose re-reads isGuest only on this tick.
     */
    fun tick() { authTick++ }
    val isGuest: Boolean
        get() { authTick /* рекомпозиция по тикам */; return MpApi.token == null }
    /**
     * Does nothing once a token exists, so logged-in users never get the prompt.
     */
    fun ask() { if (isGuest) ask = true }
    fun close() { ask = false }
}
