package ru.fentatix.motopunkt

/**
 * Turns a per-item key function into an index-based one; an out-of-range index throws.
 */
private class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
