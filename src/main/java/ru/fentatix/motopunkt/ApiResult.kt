/*
 * Either Ok carrying data, or Fail carrying a message and a code that defaults to zero.
 */
package ru.fentatix.motopunkt

sealed class ApiResult<out T> {
    data class Ok<T>(val data: T) : ApiResult<T>()
    data class Fail(val message: String, val code: Int = 0) : ApiResult<Nothing>()
}
