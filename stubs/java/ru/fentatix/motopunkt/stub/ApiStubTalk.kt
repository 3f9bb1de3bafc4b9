// Part of the backend stand-in (see ApiStub.kt): common and trip chats, private messages, notifications.
package ru.fentatix.motopunkt.stub

internal fun ApiStub.talk(r: ApiStub.Req, key: String, a: List<String>): ApiStub.Resp? = null
