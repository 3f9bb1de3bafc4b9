/*
 * Defines two fixed palettes plus Compose snapshot-state colours, a ColorScheme and a Typography
 * that screens and MotoPunktTheme read. ThemeState.apply copies one palette into the Mp* state and
 * then rebuilds the scheme and typography. That order matters because buildScheme reads the Mp*
 * values at call time. Since everything is held in mutableStateOf, composables that read these
 * values recompose when the theme switches, and until apply runs every value is dark.
 */
package ru.fentatix.motopunkt.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ===== Две палитры: тёмная и светлая. =====

internal data class Palette(
    val bg: Color, val panel: Color, val field: Color, val line: Color,
    val text: Color, val dim: Color, val accent: Color, val accentSoft: Color,
    val good: Color, val bad: Color,
)

internal val DarkP = Palette(
    bg = Color(0xFF0F1B2F), panel = Color(0xFF13213A), field = Color(0xFF22355A), line = Color(0xFF2C3E63),
    text = Color(0xFFE8EEF9), dim = Color(0xFF8FA1C4), accent = Color(0xFFE9A13B), accentSoft = Color(0xFFF0B565),
    good = Color(0xFF7FD6A4), bad = Color(0xFFE08A8A),
)
internal val LightP = Palette(
    bg = Color(0xFFF5F7FB), panel = Color(0xFFFFFFFF), field = Color(0xFFEDF1F8), line = Color(0xFFD9E1EF),
    text = Color(0xFF1B2534), dim = Color(0xFF5E6E8C), accent = Color(0xFFE9A13B), accentSoft = Color(0xFFF0B565),
    good = Color(0xFF2F7A55), bad = Color(0xFFB3402F),
)

// Рабочие цвета; заполняются в ThemeState.apply. По умолчанию — тёмная палитра.
internal var MpBg by mutableStateOf(DarkP.bg)
internal var MpPanel by mutableStateOf(DarkP.panel)
internal var MpField by mutableStateOf(DarkP.field)
internal var MpLine by mutableStateOf(DarkP.line)
internal var MpText by mutableStateOf(DarkP.text)
internal var MpDim by mutableStateOf(DarkP.dim)
internal var MpAccent by mutableStateOf(DarkP.accent)
internal var MpAccentSoft by mutableStateOf(DarkP.accentSoft)
internal var MpGood by mutableStateOf(DarkP.good)
internal var MpBad by mutableStateOf(DarkP.bad)

// Короткие имена рабочих цветов, которыми пользуются экраны.
internal val mpBg: Color @JvmName("mpBgAlias") get() = MpBg
internal val mpPanel: Color @JvmName("mpPanelAlias") get() = MpPanel
internal val mpLine: Color @JvmName("mpLineAlias") get() = MpLine
internal val mpText: Color @JvmName("mpTextAlias") get() = MpText
internal val mpDim: Color @JvmName("mpDimAlias") get() = MpDim
internal val mpAccent: Color @JvmName("mpAccentAlias") get() = MpAccent
internal val mpGood: Color @JvmName("mpGoodAlias") get() = MpGood
internal val mpBad: Color @JvmName("mpBadAlias") get() = MpBad

/**
 * Top-level properties initialize in file order, so the Mp* values above already exist when
 * buildScheme(true) reads them, which gives a dark scheme by default.
 */
internal var mpScheme: ColorScheme by mutableStateOf(buildScheme(true))
internal var mpTypography: Typography by mutableStateOf(buildTypography(DarkP))

/**
 * The dark flag only picks the Material base scheme, which supplies the slots not set here. The
 * set colours come from the current Mp* state rather than from a palette argument, and onPrimary
 * is the same constant in both branches.
 */
internal fun buildScheme(dark: Boolean): ColorScheme = if (dark) darkColorScheme(
    primary = MpAccent, onPrimary = Color(0xFF10203A), secondary = MpAccentSoft,
    background = MpBg, onBackground = MpText,
    surface = MpPanel, onSurface = MpText, surfaceVariant = MpField, onSurfaceVariant = MpDim,
    error = MpBad, outline = MpLine,
) else lightColorScheme(
    primary = MpAccent, onPrimary = Color(0xFF10203A), secondary = MpAccentSoft,
    background = MpBg, onBackground = MpText,
    surface = MpPanel, onSurface = MpText, surfaceVariant = MpField, onSurfaceVariant = MpDim,
    error = MpBad, outline = MpLine,
)

/**
 * Unlike buildScheme, this takes the palette directly. Only five styles are set, with titles and
 * body text in p.text and labelMedium in p.dim, and the rest keep the Typography defaults.
 */
internal fun buildTypography(p: Palette): Typography = Typography(
    titleLarge = TextStyle(color = p.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(color = p.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(color = p.text, fontSize = 15.sp, lineHeight = 21.sp),
    bodyMedium = TextStyle(color = p.text, fontSize = 13.sp, lineHeight = 18.sp),
    labelMedium = TextStyle(color = p.dim, fontSize = 12.sp),
)

@Composable
internal fun MotoPunktTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = mpScheme, typography = mpTypography, content = content)
}
