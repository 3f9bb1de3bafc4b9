/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package ru.fentatix.motopunkt

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatMsgDto?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
  }
