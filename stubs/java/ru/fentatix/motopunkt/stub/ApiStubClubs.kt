// Part of the backend stand-in (see ApiStub.kt): clubs, their detail and joining.
package ru.fentatix.motopunkt.stub

internal fun ApiStub.clubsArea(r: ApiStub.Req, key: String, a: List<String>): ApiStub.Resp? = when (key) {
    // The club list with the viewer's role (the map's sharing screen picks its audience from it).
    "GET clubs" -> ok("items" to clubs.map { c ->
        obj("id" to c.id, "slug" to c.slug, "name" to c.name, "motto" to c.motto, "members" to c.members.size,
            "my_role" to c.members.firstOrNull { it.nick == r.me?.nick }?.role)
    })
    else -> null
}
