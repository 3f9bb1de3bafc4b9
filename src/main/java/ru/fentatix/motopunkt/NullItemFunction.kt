package ru.fentatix.motopunkt

// Default content type for lazy list items: always null.
object NullItemFunction : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows no value other than null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
