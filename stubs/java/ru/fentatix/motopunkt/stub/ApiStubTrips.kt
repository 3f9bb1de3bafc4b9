// Part of the backend stand-in (see ApiStub.kt): trips, riders, invitations and the plain route.
package ru.fentatix.motopunkt.stub

internal fun ApiStub.tripsArea(r: ApiStub.Req, key: String, a: List<String>): ApiStub.Resp? = null
