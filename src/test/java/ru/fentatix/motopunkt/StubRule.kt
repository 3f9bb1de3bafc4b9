package ru.fentatix.motopunkt

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import ru.fentatix.motopunkt.stub.ApiStub

/**
 * Starts the backend stand-in on 127.0.0.1, points MpApi at it and prepares the app's prefs before
 * the activity starts: the policy accepted and, with a nick, a saved session of that user.
 */
class StubRule(private val nick: String? = null) : ExternalResource() {
    lateinit var api: ApiStub
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        api = ApiStub()
        MpApi.base = api.start()
        val p = ctx.getSharedPreferences("mp_prefs", Context.MODE_PRIVATE).edit().putBoolean("policy_accepted", true)
        nick?.let { n -> "test-$n".let { api.tokens[it] = n; p.putString("token", it).putString("nick", n) } }
        p.commit()
        LoginOverlay.show = false; GuestGate.close(); MpViewer.close()
    }

    override fun after() = api.stop()
}

/** Waits for cond, also running what Dispatchers.Main queued on the paused main looper. */
fun ComposeTestRule.waitMain(ms: Long = 5000, cond: () -> Boolean) =
    waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); cond() }

fun ComposeTestRule.waitText(text: String, ms: Long = 5000) =
    waitMain(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitGone(text: String, ms: Long = 5000) =
    waitMain(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
