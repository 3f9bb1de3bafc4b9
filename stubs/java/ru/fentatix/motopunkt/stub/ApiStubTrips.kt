// Part of the backend stand-in (see ApiStub.kt): trips, riders, invitations and the plain route.
package ru.fentatix.motopunkt.stub

import java.time.LocalDate
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Default gathering point (Samara) where the plain route starts. */
private val routeStart = 53.195 to 50.100

internal fun ApiStub.tripsArea(r: ApiStub.Req, key: String, a: List<String>): ApiStub.Resp? {
    if (key == "GET trips") return r.user().let { u ->
        // Open trips and those the user belongs to or is invited to.
        ok("items" to trips.filter { it.open || u.nick in it.members }.map { t ->
            obj("id" to t.id, "name" to t.name, "organizer" to t.organizer, "trip_from" to t.tripFrom, "trip_to" to t.tripTo,
                "open" to t.open, "members" to t.members.count { it.value == "rider" }, "my_status" to t.members[u.nick])
        })
    }
    if (key == "POST trips") return r.user().let { u ->
        val name = r.str("name")?.trim() ?: ""
        val d = listOf("plan_from", "plan_to", "trip_from", "trip_to").map { r.str(it)?.trim() ?: "" }
        when {
            name.isEmpty() -> fail("Укажи название поездки.")
            d.any { runCatching { LocalDate.parse(it) }.isFailure } -> fail("Даты — в виде ГГГГ-ММ-ДД.")
            d[0] > d[1] || d[2] > d[3] -> fail("Дата «с» позже даты «по».")
            // The creator is the organiser and the first rider; a new trip has no waypoints.
            else -> ApiStub.Trip(id(), name, r.str("description")?.trim() ?: "", u.nick, d[0], d[1], d[2], d[3], r.bool("open"),
                mutableMapOf(u.nick to "rider"), emptyList()).let { trips += it; ok("id" to it.id) }
        }
    }
    if (key.substringAfter(' ') !in listOf("trips/#", "trips/#/join", "trips/#/leave", "trips/#/invite", "trips/#/answer",
            "trips/#/route")) return null
    val u = r.user()
    // Invite-only trips are hidden from outsiders.
    val t = trips.firstOrNull { it.id == a[1].toInt() && (it.open || u.nick in it.members) } ?: return fail("Поездка не найдена.")
    val my = t.members[u.nick]
    return when (key) {
        "GET trips/#" -> ok(
            "trip" to obj("id" to t.id, "name" to t.name, "description" to t.description, "organizer" to t.organizer,
                "plan_from" to t.planFrom, "plan_to" to t.planTo, "trip_from" to t.tripFrom, "trip_to" to t.tripTo,
                "open" to t.open, "my_status" to my, "route_km" to t.routeKm),
            "members" to t.members.map { (n, s) -> obj("nick" to n, "status" to s, "role" to if (n == t.organizer) "organizer" else "rider") },
        )
        "POST trips/#/join" -> when {
            my == "rider" -> fail("Ты уже в составе поездки.")
            !t.open && my != "invited" -> fail("Поездка только по приглашениям.")
            else -> { t.members[u.nick] = "rider"; ok() }
        }
        "POST trips/#/leave" -> when {
            u.nick == t.organizer -> fail("Организатор не может выйти из своей поездки.")
            my != "rider" -> fail("Тебя нет в составе поездки.")
            else -> { t.members.remove(u.nick); ok() }
        }
        "POST trips/#/invite" -> {
            val n = user(r.str("nick")?.trim() ?: "")
            when {
                u.nick != t.organizer -> fail("Приглашать может только организатор.")
                n == null -> fail("Нет такого участника.")
                t.members[n.nick] == "rider" -> fail("${n.nick} уже в составе поездки.")
                else -> { t.members[n.nick] = "invited"; ok() }
            }
        }
        "POST trips/#/answer" -> if (my != "invited") fail("Приглашения нет.")
            else { t.members[u.nick] = if (r.bool("accept")) "rider" else "declined"; ok() }
        else -> {
            // Not a routing engine: straight legs from the default gathering point through the trip's
            // waypoints (a new trip has none, so its route is that one point, 0 km); the scenic profile
            // and each avoid flag lengthen it by a fixed factor.
            val pts = listOf(routeStart) + t.waypoints
            var f = if (r.str("profile") == "scenic") 1.3 else 1.0
            listOf("avoid_highways", "avoid_tolls", "avoid_ferries", "avoid_tracks").forEach { if (r.bool(it)) f *= 1.1 }
            val km = Math.round(pts.zipWithNext(::haversineKm).sum() * f * 10) / 10.0
            t.routeKm = km
            ok("route" to obj("dist_km" to km, "points" to pts.map { listOf(it.first, it.second) }))
        }
    }
}

private fun haversineKm(p: Pair<Double, Double>, q: Pair<Double, Double>): Double {
    val (la1, lo1) = Math.toRadians(p.first) to Math.toRadians(p.second)
    val (la2, lo2) = Math.toRadians(q.first) to Math.toRadians(q.second)
    val h = sin((la2 - la1) / 2).pow(2) + cos(la1) * cos(la2) * sin((lo2 - lo1) / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}
