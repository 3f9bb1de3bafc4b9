package ru.fentatix.motopunkt

import kotlin.jvm.functions.Function1

// Default content type: every item has a null content type.
object NullContentType : Function1<Any?, Void?> {
    /**
     * Always null, so all items share one content type.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
