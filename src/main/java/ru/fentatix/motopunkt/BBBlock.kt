/*
 * Defines a closed set of five immutable content block variants.
 */
package ru.fentatix.motopunkt

// ── Content block model ───────────────────────────────────────────────────────

sealed interface BBBlock {
    /**
     * Being sealed, a when over these variants needs no else branch.
     */
    data class Text(val x: String)  : BBBlock
    data class Ref(val id: Int, val a: String) : BBBlock
    data class Photo(val f: String) : BBBlock
    data class Video(val u: String) : BBBlock
    data class Quote(val a: String, val x: String) : BBBlock
}
