/*
 * Supplies fixed pieces of trip-screen UI as top-level composable lambdas, each emitting one Text
 * with a hardcoded Russian string and, for many, a theme colour from the ui package. The receiver
 * type shows which slot a value fits: RowScope lambdas fill button content, LazyItemScope lambdas
 * are emitted as items of a lazy list, and receiver-less lambdas fill label, title or body slots.
 * Because they are top-level vals, each lambda is created once when the file is initialised, and
 * the same instance is passed on every recomposition.
 */
package ru.fentatix.motopunkt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.fentatix.motopunkt.ui.mpAccent
import ru.fentatix.motopunkt.ui.mpBad
import ru.fentatix.motopunkt.ui.mpDim

@Suppress("ktlint:standard:function-naming")
internal val backArrowTextButton: @Composable RowScope.() -> Unit =
    { Text("←", color = mpAccent) }

@Suppress("ktlint:standard:function-naming")
internal val newTripButton: @Composable RowScope.() -> Unit = {
    Text("+ Поездка")
}

/**
 * The 16dp padding is applied here, so the list that emits this item does not need to pad it. The
 * dim colour sets the empty-list message apart from real trip entries.
 */
@Suppress("ktlint:standard:function-naming")
internal val noTripsPlaceholder: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Пока ни одной поездки — создай первую!",
        color = mpDim,
        modifier = Modifier.padding(16.dp),
    )
}

@Suppress("ktlint:standard:function-naming")
internal val recountRouteButton: @Composable RowScope.() -> Unit = {
    Text("ПЕРЕСЧИТАТЬ МАРШРУТ")
}

/**
 * Same content as backArrowTextButton, but a separate instance. Editing one back arrow never
 * changes the others, and the same goes for the arrows of the new trip, sharing, trip chat and
 * stop-sharing screens.
 */
@Suppress("ktlint:standard:function-naming")
internal val tripDetailBackArrow: @Composable RowScope.() -> Unit = {
    Text("←", color = mpAccent)
}

@Suppress("ktlint:standard:function-naming")
internal val acceptParticipationButton: @Composable RowScope.() -> Unit = {
    Text("Принимаю участие")
}

/**
 * mpBad colours the leave-trip label and visually separates this destructive action from the
 * accept button next to it. The button's own colours still come from the caller.
 */
@Suppress("ktlint:standard:function-naming")
internal val leaveTripOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("Выйти из поездки", color = mpBad)
}

@Suppress("ktlint:standard:function-naming")
internal val acceptButton: @Composable RowScope.() -> Unit = {
    Text("Принять")
}

@Suppress("ktlint:standard:function-naming")
internal val declineOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("Отклонить")
}

/**
 * This lambda has no receiver, so it fits plain composable slots such as a text field label rather
 * than RowScope button content.
 */
@Suppress("ktlint:standard:function-naming")
internal val nicknameLabel: @Composable () -> Unit = {
    Text("Ник", color = mpDim)
}

@Suppress("ktlint:standard:function-naming")
internal val inviteButton: @Composable RowScope.() -> Unit = {
    Text("Пригласить")
}

@Suppress("ktlint:standard:function-naming")
internal val newTripBackArrow: @Composable RowScope.() -> Unit = {
    Text("←", color = mpAccent)
}

@Suppress("ktlint:standard:function-naming")
internal val tripNameLabel: @Composable () -> Unit = {
    Text("Название поездки", color = mpDim)
}

@Suppress("ktlint:standard:function-naming")
internal val routeStartPaceLabel: @Composable () -> Unit = {
    Text("Маршрут, сбор, темп…", color = mpDim)
}

/**
 * labelMedium is read from MaterialTheme during composition, so the label follows whatever theme
 * wraps the screen. The year-month-day format in the text is only a hint to the user: this value
 * parses and checks nothing.
 */
@Suppress("ktlint:standard:function-naming")
internal val planningDatesLabel: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Даты планирования (с/по, ГГГГ-ММ-ДД)",
        color = mpDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * planFromLabel/planToLabel and tripFromLabel/tripToLabel show the same text but are independent
 * values, so restyling one pair leaves the other unchanged.
 */
@Suppress("ktlint:standard:function-naming")
internal val planFromLabel: @Composable () -> Unit = {
    Text("с", color = mpDim)
}

@Suppress("ktlint:standard:function-naming")
internal val planToLabel: @Composable () -> Unit = {
    Text("по", color = mpDim)
}

/**
 * This mirrors planningDatesLabel but is a separate value for the trip's own dates. Like it, it
 * performs no date validation.
 */
@Suppress("ktlint:standard:function-naming")
internal val tripDatesLabel: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Даты поездки (с/по, ГГГГ-ММ-ДД)",
        color = mpDim,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Suppress("ktlint:standard:function-naming")
internal val tripFromLabel: @Composable () -> Unit = {
    Text("с", color = mpDim)
}

@Suppress("ktlint:standard:function-naming")
internal val tripToLabel: @Composable () -> Unit = {
    Text("по", color = mpDim)
}

/**
 * maxLines = 1 keeps each of the two access-mode labels on one line, so a narrow button clips the
 * text instead of wrapping it and growing taller.
 */
@Suppress("ktlint:standard:function-naming")
internal val openOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("Открытая", maxLines = 1)
}

@Suppress("ktlint:standard:function-naming")
internal val inviteOnlyOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("По приглашениям", maxLines = 1)
}

@Suppress("ktlint:standard:function-naming")
internal val extendButton: @Composable RowScope.() -> Unit = {
    Text("Продлить")
}

@Suppress("ktlint:standard:function-naming")
internal val closeOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}

@Suppress("ktlint:standard:function-naming")
internal val demoLocationDisabledText: @Composable () -> Unit = {
    Text("Демонстрация местоположения выключена")
}

/**
 * The title and the body below have no receiver, which matches title and text slots that take a
 * plain composable lambda.
 */
@Suppress("ktlint:standard:function-naming")
internal val locationAccessTitle: @Composable () -> Unit = {
    Text("Доступ к геопозиции")
}

/**
 * The two literals are joined with + into one paragraph when the value is initialised. The
 * trailing space in the first literal keeps the two sentences apart.
 */
@Suppress("ktlint:standard:function-naming")
internal val locationAccessText: @Composable () -> Unit = {
    Text(
        "Для записи трека нужен доступ к геопозиции: без него соклубники не увидят твою точку на карте. " +
            "Координаты передаются только на время включённого показа и не хранятся.",
    )
}

@Suppress("ktlint:standard:function-naming")
internal val continueButton: @Composable RowScope.() -> Unit = {
    Text("Продолжить")
}

@Suppress("ktlint:standard:function-naming")
internal val cancelOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

@Suppress("ktlint:standard:function-naming")
internal val shareBackArrow: @Composable RowScope.() -> Unit = {
    Text("←", color = mpAccent)
}

/**
 * This is only a label. Pressing the button runs whatever onClick the caller supplies, so the
 * immediate revocation the text announces depends entirely on that handler.
 */
@Suppress("ktlint:standard:function-naming")
internal val disableButton: @Composable RowScope.() -> Unit = {
    Text("ВЫКЛЮЧИТЬ (немедленный отзыв)")
}

@Suppress("ktlint:standard:function-naming")
internal val showLocationButton: @Composable RowScope.() -> Unit = {
    Text("ПОКАЗЫВАТЬ МЕСТОПОЛОЖЕНИЕ")
}

@Suppress("ktlint:standard:function-naming")
internal val tripChatBackArrow: @Composable RowScope.() -> Unit = {
    Text("←", color = mpAccent)
}

/**
 * Together with the next three values, this forms the stop-sharing confirmation. The filled button
 * confirms stopping, while the outlined one keeps sharing on.
 */
@Suppress("ktlint:standard:function-naming")
internal val confirmStopButton: @Composable RowScope.() -> Unit = {
    Text("Да, прекратить")
}

@Suppress("ktlint:standard:function-naming")
internal val continueSharingOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("Продолжить показ")
}

@Suppress("ktlint:standard:function-naming")
internal val stopSharingQuestion: @Composable () -> Unit = {
    Text("Прекратить показывать местоположение?")
}

@Suppress("ktlint:standard:function-naming")
internal val pointDisappearsText: @Composable () -> Unit = {
    Text(
        "Точка исчезнет с карт у всех участников мгновенно. " +
            "Включить снова можно будет явным действием.",
    )
}

@Suppress("ktlint:standard:function-naming")
internal val stopShareBackArrow: @Composable RowScope.() -> Unit = {
    Text("←", color = mpAccent)
}

/**
 * Like pointDisappearsText, this text is built from two joined literals. labelMedium and mpDim
 * render it as secondary hint text within a list.
 */
@Suppress("ktlint:standard:function-naming")
internal val notificationHintItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Нажмите «Отправить» в любом уведомлении, чтобы открыть " +
            "сообщение. История уведомлений приложение не хранит.",
        color = mpDim,
        style = MaterialTheme.typography.labelMedium,
    )
}
