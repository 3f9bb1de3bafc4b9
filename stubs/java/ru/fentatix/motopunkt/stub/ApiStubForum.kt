// Part of the backend stand-in (see ApiStub.kt): sections, topics, posts, votes, media and market ads.
package ru.fentatix.motopunkt.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import java.util.Base64

/** Posts per topic page (GET topics/{id}?offset=…). */
private const val PAGE = 20

internal fun ApiStub.forum(r: ApiStub.Req, key: String, a: List<String>): ApiStub.Resp? = when {
    key == "GET sections" -> ok("items" to sections.map { s ->
        obj("id" to s.id, "slug" to s.slug, "title" to s.title, "descr" to s.descr, "counter" to topics.count { it.section == s.slug })
    })
    // Filters of the market: section, city (part of it), pmin/pmax on the price.
    key == "GET topics" -> ok("items" to topics.filter { t ->
        val price = t.price.toIntOrNull() ?: 0
        (r.query["section"]?.let { t.section == it } ?: true) && (r.query["city"]?.let { t.city?.contains(it, true) == true } ?: true) &&
            (r.query["pmin"]?.toIntOrNull()?.let { price >= it } ?: true) && (r.query["pmax"]?.toIntOrNull()?.let { price <= it } ?: true)
    }.sortedWith(compareByDescending<ApiStub.Topic> { it.pinned }.thenByDescending { it.id }).map { t ->
        val replies = posts.filter { it.topic == t.id }
        obj("id" to t.id, "title" to t.title, "author" to t.author, "city" to t.city, "price" to t.price, "pinned" to t.pinned,
            "views" to t.views, "replies" to replies.size, "created" to t.created, "updated" to replies.lastOrNull()?.created,
            "body" to t.body, "has_image" to (t.image != null), "cat" to "topic", "source" to t.source)
    })
    key == "GET topics/#" -> topicPage(r, a[1].toInt())
    key == "POST topics" -> newTopic(r)
    key == "POST topics/#/reply" -> reply(r, a[1].toInt())
    key == "POST vote" -> vote(r)
    key == "POST media" -> r.user().let {
        val path = "/media/forum/${id()}-${r.str("filename") ?: "photo.jpg"}"
        media[path] = Base64.getDecoder().decode(r.str("data") ?: "")
        ok("url" to "http://${r.host}$path")
    }
    // Picture of a market ad: feed/<cat>/<id>.jpg.
    r.method == "GET" && a.size == 3 && a[0] == "feed" ->
        topics.firstOrNull { it.id == a[2].removeSuffix(".jpg").toIntOrNull() }?.image?.let { ApiStub.Resp(200, it, "image/jpeg") }
            ?: fail("нет", 404)
    else -> null
}

private fun ApiStub.author(nick: String) = user(nick).let { u ->
    obj("nick" to nick, "verified" to (u?.verified ?: 0), "reputation" to (u?.reputation ?: 0), "status" to (u?.status ?: ""),
        "avatar" to (u?.avatar ?: ""))
}

/** The topic and a page of its posts from offset; posts_left — how many come after the page. */
private fun ApiStub.topicPage(r: ApiStub.Req, id: Int): ApiStub.Resp {
    val t = topics.firstOrNull { it.id == id } ?: return fail("Тема не найдена.", 404)
    val all = posts.filter { it.topic == id }
    val from = r.query["offset"]?.toIntOrNull() ?: 0
    if (from == 0) t.views++
    val page = all.drop(from).take(PAGE)
    val me = r.me?.nick
    val sec = (sections + clubs.flatMap { it.sections }).firstOrNull { it.slug == t.section }
    return ok(
        "topic" to obj("id" to t.id, "title" to t.title, "section" to t.section, "section_title" to sec?.title,
            "club_id" to clubs.firstOrNull { c -> c.sections.any { it.slug == t.section } }?.id, "author" to author(t.author),
            "city" to t.city, "price" to t.price.toIntOrNull(), "views" to t.views, "replies" to all.size, "created" to t.created,
            "body" to t.body, "votes" to t.votes.size, "my_vote" to if (me in t.votes) 1 else 0),
        "posts" to page.map { p ->
            obj("id" to p.id, "parent_id" to p.parent, "author" to author(p.author), "body" to p.body, "created" to p.created,
                "mine" to (p.author == me), "votes" to p.votes.size, "my_vote" to if (me in p.votes) 1 else 0)
        },
        "total" to all.size, "posts_left" to maxOf(0, all.size - from - page.size),
    )
}

/** A topic of a section, or without section a market ad (description, city, price, picture) in baraholka. */
private fun ApiStub.newTopic(r: ApiStub.Req): ApiStub.Resp {
    val u = r.user()
    val title = r.str("title")?.trim() ?: ""
    if (title.length !in 5..120) return fail("Заголовок — от 5 до 120 символов.")
    val section = r.str("section")
    val t = if (section != null) ApiStub.Topic(id(), section, title, u.nick, r.str("body") ?: "", stamp())
    else ApiStub.Topic(id(), "baraholka", title, u.nick, r.str("description") ?: "", stamp(), city = r.str("city"),
        price = r.str("price") ?: "", image = r.str("image_base64")?.let { Base64.getDecoder().decode(it) })
    topics += t
    return ok("id" to t.id, "created" to true)
}

/** A reply; the topic's author gets a notification. */
private fun ApiStub.reply(r: ApiStub.Req, id: Int): ApiStub.Resp {
    val u = r.user()
    val t = topics.firstOrNull { it.id == id } ?: return fail("Тема не найдена.", 404)
    val body = r.str("body")?.trim() ?: ""
    if (body.isEmpty()) return fail("Пустое сообщение.")
    // A reply to a post of the topic starts with a ref block; a plain-text body becomes a text block after it.
    val to = posts.firstOrNull { it.id == r.int("reply_to") && it.topic == id }
    val stored = to?.let {
        val blocks = runCatching { Json.parseToJsonElement(body).jsonArray }.getOrNull() ?: listOf(obj("t" to "text", "x" to body))
        JsonArray(listOf(obj("t" to "ref", "id" to it.id, "a" to it.author)) + blocks).toString()
    } ?: body
    val p = ApiStub.Post(id(), id, u.nick, stored, stamp(), r.int("reply_to"))
    posts += p
    if (t.author != u.nick) notifs += ApiStub.Notif(id(), t.author, id, u.nick, body.take(80), stamp())
    return ok("id" to p.id)
}

/** Toggles the user's vote on a topic or a post; one's own is refused. */
private fun ApiStub.vote(r: ApiStub.Req): ApiStub.Resp {
    val u = r.user()
    val id = r.int("id")
    val (author, votes) = (if (r.str("kind") == "topic") topics.firstOrNull { it.id == id }?.let { it.author to it.votes }
        else posts.firstOrNull { it.id == id }?.let { it.author to it.votes }) ?: return fail("Не найдено.", 404)
    if (author == u.nick) return fail("Нельзя голосовать за своё сообщение.")
    if (!votes.remove(u.nick)) votes += u.nick
    return ok("votes" to votes.size, "my_vote" to if (u.nick in votes) 1 else 0)
}
