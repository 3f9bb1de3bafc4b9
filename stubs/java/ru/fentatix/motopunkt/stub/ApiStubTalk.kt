// Part of the backend stand-in (see ApiStub.kt): common and trip chats, private messages, notifications.
package ru.fentatix.motopunkt.stub

internal fun ApiStub.talk(r: ApiStub.Req, key: String, a: List<String>): ApiStub.Resp? = when {
    a.firstOrNull() == "chat" -> chatArea(r, key, a)
    // ЛС и уведомления — своими ключами здесь.
    else -> null
}

// ---------- чат: "common" и "trip-N" (только для райдеров поездки N) ----------

private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "gif", "webp")

/** Может ли u читать и писать в канал; неизвестный канал — нет. */
private fun ApiStub.chatAllowed(u: ApiStub.User, ch: String): Boolean = ch == "common" ||
    trips.firstOrNull { "trip-${it.id}" == ch }?.members?.get(u.nick) == "rider"

private fun ApiStub.chatMembers(ch: String): List<ApiStub.User> =
    if (ch == "common") users else users.filter { chatAllowed(it, ch) }

private fun ApiStub.chatJson(m: ApiStub.ChatMsg, u: ApiStub.User) = obj(
    "id" to m.id, "nick" to m.author, "avatar" to (user(m.author)?.avatar ?: ""), "body" to m.body,
    "file" to m.file, "ftype" to m.ftype, "fname" to m.fname, "ts" to m.ts, "mine" to (m.author == u.nick),
    "uid" to (user(m.author)?.id ?: 0),
    "reply" to m.replyTo?.let { id ->
        val o = chat.firstOrNull { it.id == id }
        obj("id" to id, "nick" to (o?.author ?: ""), "frag" to (o?.body?.take(80) ?: ""), "gone" to (o == null))
    },
    "reactions" to m.reactions.map { (e, nicks) -> obj("emoji" to e, "n" to nicks.size, "mine" to (u.nick in nicks)) },
)

private fun ApiStub.chatArea(r: ApiStub.Req, key: String, a: List<String>): ApiStub.Resp? {
    val u = r.user()
    val ch = a.getOrNull(1) ?: return null
    return when {
        key == "POST chat/react" -> {
            val m = chat.firstOrNull { it.id == r.int("id") && chatAllowed(u, it.channel) } ?: return fail("Нет такого сообщения.")
            val em = r.str("emoji") ?: return fail("Нет реакции.")
            val nicks = m.reactions.getOrPut(em) { mutableSetOf() }
            if (!nicks.remove(u.nick)) nicks += u.nick
            if (nicks.isEmpty()) m.reactions.remove(em)
            ok()
        }
        key == "POST chat/upload" -> {
            val (name, bytes) = multipartFile(r) ?: return fail("Нет файла.")
            val path = "/media/chat/${id()}-$name"
            media[path] = bytes
            ok("file" to path, "ftype" to if (name.substringAfterLast('.').lowercase() in IMAGE_EXT) "image" else "file",
                "fname" to name)
        }
        !chatAllowed(u, ch) -> fail("Чат поездки — только для её участников.")
        a.size == 3 && a[2] == "members" && r.method == "GET" ->
            ok("items" to chatMembers(ch).map { obj("id" to it.id, "nick" to it.nick) })
        a.size != 2 -> null
        r.method == "GET" -> {
            val after = r.query["after"]?.toIntOrNull() ?: 0
            ok("items" to chat.filter { it.channel == ch && it.id > after }.map { chatJson(it, u) })
        }
        r.method == "POST" -> {
            val body = r.str("body") ?: ""
            val file = r.str("file") ?: ""
            when {
                body.length > 1000 -> fail("Не больше 1000 символов.")
                body.isBlank() && file.isEmpty() -> fail("Пустое сообщение.")
                chat.count { it.author == u.nick && it.ts > now() - 60 } >= 20 -> fail("Не больше 20 сообщений в минуту.")
                else -> {
                    val m = ApiStub.ChatMsg(id(), ch, u.nick, body.trim(), now(), r.int("reply_to"), file,
                        r.str("ftype") ?: "", r.str("fname") ?: "")
                    chat += m
                    ok("id" to m.id)
                }
            }
        }
        else -> null
    }
}
