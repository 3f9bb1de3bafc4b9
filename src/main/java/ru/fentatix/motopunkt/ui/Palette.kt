package ru.fentatix.motopunkt.ui

import androidx.compose.ui.graphics.Color

// Цветовая палитра интерфейса.
private data class Palette(
    val bg: Color,       // основной фон
    val panel: Color,    // карточки
    val field: Color,    // поля ввода
    val line: Color,     // границы / разделители
    val text: Color,     // основной текст
    val dim: Color,      // приглушённый текст
    val accent: Color,   // акцент: кнопки, выделение
    val accentSoft: Color, // подложка под акцентом (подсветки)
    val good: Color,     // успешные состояния
    val bad: Color,      // ошибки
)
