/*
 * STAND-IN for the RuStore push SDK (ru.rustore.sdk:pushclient), which no public registry serves.
 * Only what the app calls: getToken() returning a task with addOnSuccessListener /
 * addOnFailureListener. The token is made here, once per process; no push is ever delivered.
 */
package ru.rustore.sdk.pushclient

import java.util.UUID

object RuStorePushClient {
    private val token: String by lazy { "rsp-" + UUID.randomUUID().toString().replace("-", "") }

    /** The task is already finished: a listener added to it runs at once. */
    fun getToken(): Task<String> = Task(runCatching { token })
}

class Task<T>(private val result: Result<T>) {
    fun addOnSuccessListener(l: (T) -> Unit): Task<T> { result.onSuccess(l); return this }
    fun addOnFailureListener(l: (Throwable) -> Unit): Task<T> { result.onFailure(l); return this }
}
