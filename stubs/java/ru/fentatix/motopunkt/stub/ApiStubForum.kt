// Part of the backend stand-in (see ApiStub.kt): sections, topics, posts, votes, media and market ads.
package ru.fentatix.motopunkt.stub

internal fun ApiStub.forum(r: ApiStub.Req, key: String, a: List<String>): ApiStub.Resp? = null
