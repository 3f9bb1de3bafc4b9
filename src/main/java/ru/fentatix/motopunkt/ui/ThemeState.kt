/*
 * Holds the chosen theme mode, stores its key as "theme_mode" in the "mp_prefs" preferences, and
 * copies the matching palette into the shared theme state. load reads the saved key, defaulting to
 * SYSTEM, and applies it; setMode saves and applies at once.
 */
package ru.fentatix.motopunkt.ui

import android.content.Context
import android.content.res.Configuration

internal object ThemeState {
    var mode: ThemeMode = ThemeMode.SYSTEM
        private set

    fun load(ctx: Context) {
        mode = ThemeMode.byKey(ctx.getSharedPreferences("mp_prefs", Context.MODE_PRIVATE).getString("theme_mode", "system"))
        apply(ctx)
    }

    fun setMode(ctx: Context, m: ThemeMode) {
        mode = m
        ctx.getSharedPreferences("mp_prefs", Context.MODE_PRIVATE).edit().putString("theme_mode", m.key).apply()
        apply(ctx)
    }

    fun apply(ctx: Context) {
        val dark = when (mode) {
            ThemeMode.LIGHT -> false
            ThemeMode.DARK -> true
            // Only the night bits of uiMode count, so NO or UNDEFINED gives the light palette.
            ThemeMode.SYSTEM -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
        val p = if (dark) DarkP else LightP
        MpBg = p.bg; MpPanel = p.panel; MpField = p.field; MpLine = p.line
        MpText = p.text; MpDim = p.dim; MpAccent = p.accent; MpAccentSoft = p.accentSoft
        MpGood = p.good; MpBad = p.bad
        mpScheme = buildScheme(dark)
        mpTypography = buildTypography(p)
    }
}
