// Part of the backend stand-in (see ApiStub.kt): clubs, their detail and joining.
package ru.fentatix.motopunkt.stub

internal fun ApiStub.clubsArea(r: ApiStub.Req, key: String, a: List<String>): ApiStub.Resp? {
    if (a.firstOrNull() != "clubs") return null
    val me = r.me?.nick
    fun role(c: ApiStub.Club) = c.members.firstOrNull { it.nick == me }?.role
    fun topicCount(c: ApiStub.Club) = topics.count { t -> c.sections.any { it.slug == t.section } }
    fun president(c: ApiStub.Club) = c.members.firstOrNull { it.role == "president" }?.nick
    val club = a.getOrNull(1)?.let { s -> clubs.firstOrNull { it.slug == s } ?: return fail("Клуб не найден.", 404) }
    return when {
        r.method == "GET" && club == null -> ok("items" to clubs.map { c ->
            obj("id" to c.id, "slug" to c.slug, "name" to c.name, "description" to c.description, "motto" to c.motto,
                "status" to c.status, "visibility" to c.visibility, "members" to c.members.size, "sections" to c.sections.size,
                "topics" to topicCount(c), "president" to president(c), "my_role" to role(c))
        })
        r.method == "GET" && club != null && a.size == 2 -> ok(
            "club" to obj("slug" to club.slug, "name" to club.name, "description" to club.description, "motto" to club.motto,
                "status" to club.status, "visibility" to club.visibility, "join_policy" to club.joinPolicy,
                "members" to club.members.size, "sections" to club.sections.size, "topics" to topicCount(club),
                "president" to president(club), "my_role" to role(club), "requested" to (me in club.requests)),
            "sections" to club.sections.map { s ->
                obj("id" to s.id, "slug" to s.slug, "title" to s.title, "counter" to topics.count { it.section == s.slug })
            },
            "members" to club.members.map { m -> obj("nick" to m.nick, "role" to m.role, "past_president" to m.pastPresident) },
        )
        key == "POST clubs/${club?.slug}/join" && club != null -> r.user().let { u ->
            when {
                role(club) != null -> fail("Ты уже в клубе.")
                club.status != "active" -> fail("Клуб не принимает новых участников.")
                club.joinPolicy == "approval" -> if (u.nick in club.requests) fail("Заявка уже отправлена.")
                    else { club.requests += u.nick; ok("result" to "Заявка отправлена — президент клуба рассмотрит её.") }
                else -> { club.members += ApiStub.Member(u.nick, "member"); ok("result" to "Добро пожаловать в клуб!") }
            }
        }
        else -> null
    }
}
