package ru.fentatix.motopunkt


// Maps an item index to the key of the item at that index.
class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * The index must lie within items, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
