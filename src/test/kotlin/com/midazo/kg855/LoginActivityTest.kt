/*
 * Checks sign-in end to end against ApiStub's server. It covers the extras and stored values of a
 * success, the toast of a failure, and a MainActivity whose session a later sign-in replaces.
 */
package com.midazo.kg855

import android.content.Context
import android.os.Looper
import com.android.volley.NetworkDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun signInStartsMainActivityWithTheSiteAndSession() {
        val intent = ApiStub.signIn("alice", "alice123")!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("http://site.example", intent.getStringExtra("httpUri"))
        assertEquals("chat.example##help.example", intent.getStringExtra("newtab"))
        assertEquals("101", intent.getStringExtra("userid"))
        assertTrue(intent.getStringExtra("sessid")!!.isNotEmpty())
        // keys and sessid must carry the same session id.
        assertEquals(intent.getStringExtra("sessid"), intent.getStringExtra("keys"))
        val sp = RuntimeEnvironment.getApplication().getSharedPreferences("My_PREFERENCE", Context.MODE_PRIVATE)
        assertEquals("alice", sp.getString("Username", null))
        assertEquals("alice123", sp.getString("Password", null))
    }

    @Test
    fun wrongPasswordShowsTheApiMessageAndStartsNothing() {
        // A rejected password yields a toast, which ends signIn's wait with nothing started.
        assertNull(ApiStub.signIn("bob", "alice123"))
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sessionWatchSendsAReplacedSessionToLoginAndKeepsTheCurrentOneOnOneRequestQueue() {
        // This is a lambda, so each call counts the live Volley dispatcher threads anew.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive } }
        val replaced = ApiStub.startMain().get()
        // The same account signs in again, which replaces the first activity's session.
        val current = ApiStub.startMain()
        val started = dispatchers()
        assertNull(shadowOf(replaced).nextStartedActivity)
        val answered = ApiStub.watches.get()
        // Runs tasks scheduled up to 10 s ahead, so both activities' next watches fire; hence at
        // least two more answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(ApiStub.idleUntil { ApiStub.watches.get() >= answered + 2 && shadowOf(replaced).peekNextStartedActivity() != null })
        assertEquals(LoginActivity::class.java.name, shadowOf(replaced).nextStartedActivity.component!!.className)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // The replaced activity starts LoginActivity once, not again on later watches.
        assertNull(shadowOf(replaced).nextStartedActivity)
        // Later watches reuse the existing queues instead of adding dispatcher threads.
        assertEquals(started, dispatchers())
        // Destroying the current activity must stop its queue's dispatchers.
        current.pause().stop().destroy()
        assertTrue(ApiStub.idleUntil { dispatchers() < started })
    }
}
