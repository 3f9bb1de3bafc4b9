package ru.fentatix.motopunkt

import kotlinx.serialization.Serializable

/** Счётчики непрочитанного: уведомления и ЛС. */
@Serializable
data class MeUnread(val notif: Int = 0, val dm: Int = 0)
