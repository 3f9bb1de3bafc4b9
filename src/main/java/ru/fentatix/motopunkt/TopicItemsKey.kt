/*
 * Turns a per-item key function into a per-index key over items.
 */
package ru.fentatix.motopunkt

class TopicItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
