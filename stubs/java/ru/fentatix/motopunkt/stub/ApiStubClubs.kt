// Part of the backend stand-in (see ApiStub.kt): clubs, their detail and joining.
package ru.fentatix.motopunkt.stub

internal fun ApiStub.clubsArea(r: ApiStub.Req, key: String, a: List<String>): ApiStub.Resp? = null
