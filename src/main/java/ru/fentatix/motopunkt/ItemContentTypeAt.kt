package ru.fentatix.motopunkt


// Maps an item index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Same index-to-item lookup as ItemKeyAt; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
