/*
 * A key function that ignores its argument and always returns null.
 */
package ru.fentatix.motopunkt

object TopicItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
