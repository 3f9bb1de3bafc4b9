/*
 * A content-type function that ignores its argument and always returns null.
 */
package ru.fentatix.motopunkt

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
  }
