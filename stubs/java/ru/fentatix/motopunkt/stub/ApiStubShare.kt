// Part of the backend stand-in (see ApiStub.kt): location sharing and the map page.
package ru.fentatix.motopunkt.stub

internal fun ApiStub.shareArea(r: ApiStub.Req, key: String, a: List<String>): ApiStub.Resp? = when (key) {
    "GET share/status" -> shareStatus(r.user().nick)
    "POST share/start" -> r.user().let { u ->
        // Only the user's own clubs and the trips they ride count.
        val cl = r.ints("clubs").filter { id -> clubs.any { c -> c.id == id && c.members.any { it.nick == u.nick } } }
        val tr = r.ints("trips").filter { id -> trips.any { it.id == id && it.members[u.nick] == "rider" } }
        if (cl.isEmpty() && tr.isEmpty()) return fail("Выбери хотя бы один клуб или поездку.")
        val hours = (r.int("hours") ?: 1).coerceIn(1, 12)
        val scope = (clubs.filter { it.id in cl }.map { "клуб «${it.name}»" } + trips.filter { it.id in tr }.map { "поездка «${it.name}»" })
        shares[u.nick] = ApiStub.Share(now() + hours * 3600L, scope.joinToString(", "), cl, tr)
        shareStatus(u.nick)
    }
    "POST share/point" -> r.user().let { u ->
        val s = shares[u.nick]?.takeIf { it.expiresTs > now() } ?: return fail("Показ не включён.")
        s.lat = r.dbl("lat"); s.lon = r.dbl("lon"); s.heading = r.int("heading") ?: 0
        ok()
    }
    "POST share/stop" -> { shares.remove(r.user().nick); ok() }
    else -> null
}

private fun ApiStub.shareStatus(nick: String): ApiStub.Resp {
    val s = shares[nick]?.takeIf { it.expiresTs > now() } ?: return ok("active" to false)
    return ok("active" to true, "expires_ts" to s.expiresTs, "scope" to s.scope, "clubs" to s.clubs, "trips" to s.trips)
}

/** The map page: a plain list, not a map. */
internal fun ApiStub.mapPage(u: ApiStub.User): ApiStub.Resp {
    // Points of others sharing to a club of the viewer or a trip the viewer rides.
    val points = shares.filter { (nick, s) ->
        nick != u.nick && s.expiresTs > now() && s.lat != null &&
            (s.clubs.any { id -> clubs.any { c -> c.id == id && c.members.any { it.nick == u.nick } } } ||
                s.trips.any { id -> trips.any { it.id == id && it.members[u.nick] == "rider" } })
    }.map { (nick, s) ->
        "<li><a href=\"#\" onclick=\"MpBridge.openDm(${user(nick)!!.id}, '$nick'); return false\">$nick</a> ${s.lat}, ${s.lon}, курс ${s.heading}°</li>"
    }
    val tr = trips.filter { it.open || u.nick in it.members }.map {
        "<li><a href=\"#\" onclick=\"MpBridge.openTripChat(${it.id}); return false\">${it.name}</a> ${it.tripFrom} — ${it.tripTo}</li>"
    }
    val html = "<html><head><meta charset=\"utf-8\"></head><body><h3>На карте</h3><ul>${points.joinToString("")}</ul>" +
        "<h3>Поездки</h3><ul>${tr.joinToString("")}</ul></body></html>"
    return ApiStub.Resp(200, html.toByteArray(), "text/html; charset=utf-8")
}
