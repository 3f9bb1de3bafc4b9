/*
 * A zero-argument handler that passes the held topic's id to onOpen.
 */
package ru.fentatix.motopunkt

class TopicOpenAction(private val onOpen: (Int) -> Unit, private val topic: TopicDto) : Function0<Unit> {
    override fun invoke() {
        onOpen(topic.id)
    }
}
