/*
 * Binds one section to onOpen as a zero-argument callable that opens it.
 */
package ru.fentatix.motopunkt

class SectionOpenAction(
    private val onOpen: (SectionDto) -> Unit,
    private val sec: SectionDto,
) : () -> Unit {
    override fun invoke() {
        onOpen(sec)
    }
}
