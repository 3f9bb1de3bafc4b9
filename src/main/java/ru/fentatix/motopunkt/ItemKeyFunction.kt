/*
 * Turns a per-item key function into a lookup by list index.
 */
package ru.fentatix.motopunkt

class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<ChatMsgDto?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
  }
