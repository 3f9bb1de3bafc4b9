// Part of the backend stand-in (see ApiStub.kt): private messages and notifications.
package ru.fentatix.motopunkt.stub

internal fun ApiStub.dmArea(r: ApiStub.Req, key: String): ApiStub.Resp? {
    return when (key) {
        "GET notifications" -> r.user().let { u ->
            val mine = notifs.filter { it.to == u.nick }.sortedByDescending { it.id }
            ok("unread" to mine.size, "items" to mine.map { n ->
                obj("id" to n.id, "topic_id" to n.topicId, "title" to topics.firstOrNull { it.id == n.topicId }?.title,
                    "from_nick" to n.fromNick, "snippet" to n.snippet, "created" to n.created)
            })
        }
        "GET dm" -> r.user().let { u ->
            val mine = dms.filter { it.from == u.nick || it.to == u.nick }
            ok("items" to mine.groupBy { if (it.from == u.nick) it.to else it.from }.mapNotNull { (nick, list) ->
                val p = user(nick) ?: return@mapNotNull null
                val last = list.maxBy { it.id }
                obj("partner_id" to p.id, "nick" to p.nick, "avatar" to p.avatar, "last_body" to last.body, "last_ts" to last.ts,
                    "unread" to list.count { it.to == u.nick && it.readTs == null })
            }.sortedByDescending { it["last_ts"].toString().toLong() })
        }
        "GET dm/#" -> r.user().let { u ->
            val p = users.firstOrNull { it.id == r.path.substringAfterLast('/').toInt() } ?: return fail("Нет такого участника.")
            val after = r.query["after"]?.toIntOrNull() ?: 0
            val thread = dms.filter { (it.from == u.nick && it.to == p.nick) || (it.from == p.nick && it.to == u.nick) }
            thread.filter { it.to == u.nick && it.readTs == null }.forEach { it.readTs = now() }
            ok("partner" to obj("id" to p.id, "nick" to p.nick, "avatar" to p.avatar),
                "items" to thread.filter { it.id > after }.map { dmJson(it, u) })
        }
        "POST dm/#" -> r.user().let { u ->
            val p = users.firstOrNull { it.id == r.path.substringAfterLast('/').toInt() } ?: return fail("Нет такого участника.")
            val body = r.str("body")?.trim() ?: ""
            when {
                p.nick == u.nick -> fail("Нельзя писать самому себе.")
                body.isEmpty() -> fail("Пустое сообщение.")
                body.length > 2000 -> fail("Не больше 2000 символов.")
                else -> ApiStub.Dm(id(), u.nick, p.nick, body, now()).let { m -> dms += m; ok("message" to dmJson(m, u)) }
            }
        }
        else -> null
    }
}

private fun ApiStub.dmJson(m: ApiStub.Dm, u: ApiStub.User) =
    obj("id" to m.id, "mine" to (m.from == u.nick), "body" to m.body, "ts" to m.ts, "read_ts" to m.readTs)
