/*
 * Adapts a per-item content-type function into a per-index one over items.
 */
package ru.fentatix.motopunkt

class TopicItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
