/*
 * Exposes GuestGate.ask as a plain no-argument function value for callers.
 */
package ru.fentatix.motopunkt

object GuestGateAsk : () -> Unit {
    override fun invoke() {
        GuestGate.ask()
    }
}
