/*
 * Maps each theme choice to a stored key and a display label; byKey returns SYSTEM for null or
 * unknown keys.
 */
package ru.fentatix.motopunkt.ui

internal enum class ThemeMode(val key: String, val label: String) {
    LIGHT("light", "Светлая"),
    DARK("dark", "Тёмная"),
    SYSTEM("system", "Системная — днём светлая, ночью тёмная"),
    ;
    companion object { fun byKey(k: String?): ThemeMode = entries.find { it.key == k } ?: SYSTEM }
}
