/*
 * Persists a one-way policy acceptance flag in private SharedPreferences named mp_prefs.
 */
package ru.fentatix.motopunkt

import android.content.Context

object PolicyState {
    /**
     * Returns false until accept has been called.
     */
    fun accepted(ctx: Context): Boolean =
        ctx.getSharedPreferences("mp_prefs", Context.MODE_PRIVATE)
            .getBoolean("policy_accepted", false)

    fun accept(ctx: Context) {
        // apply saves in the background, but later reads see true at once.
        ctx.getSharedPreferences("mp_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("policy_accepted", true).apply()
    }
}
