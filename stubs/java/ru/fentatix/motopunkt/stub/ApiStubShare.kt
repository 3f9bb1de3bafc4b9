// Part of the backend stand-in (see ApiStub.kt): location sharing and the map page.
package ru.fentatix.motopunkt.stub

internal fun ApiStub.shareArea(r: ApiStub.Req, key: String, a: List<String>): ApiStub.Resp? = null

/** The map page: a plain list, not a map. */
internal fun ApiStub.mapPage(u: ApiStub.User): ApiStub.Resp =
    ApiStub.Resp(200, "<html><body></body></html>".toByteArray(), "text/html; charset=utf-8")
