/*
 * Lets Robolectric tests run real sign-in and session-watch traffic against a local Python server.
 * init runs once per JVM, so every test class shares one server process and one watches counter.
 * signIn produces the intent that startMain hands to MainActivity, and answeringWatch uses watches
 * to tell when that activity's watch was answered.
 */
package com.midazo.kg855

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/** Runs stubs/api_stub.py, points the JVM's HTTPS proxy at it and trusts its certificate, so the app's api.example requests reach it. */
object ApiStub {
    /** Session watch requests the stub has answered (read from its request log). */
    val watches = AtomicInteger()

    init {
        // The script prints its proxy port, then its certificate path, one per stdout line; each
        // readLine below blocks until its line arrives.
        val process = ProcessBuilder("python3", "stubs/api_stub.py").start()
        // Nothing else ends the process, so it lives until the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // This is a daemon thread, so it never keeps the JVM alive. It reads stderr for the whole
        // run, counting one watch for each line that contains credit_submitter.
        thread(isDaemon = true) {
            process.errorStream.bufferedReader().forEachLine { if ("credit_submitter" in it) watches.incrementAndGet() }
        }
        val out = process.inputStream.bufferedReader()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", out.readLine())
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // The store starts empty, so the only certificate accepted is the one added next.
            load(null)
            setCertificateEntry("api.example", CertificateFactory.getInstance("X.509").generateCertificate(File(out.readLine()).inputStream()))
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        // Applies to HttpsURLConnection, which Volley's default stack uses, for every connection
        // opened from here on.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    /** Idles the main looper until [done] holds, for 10 s at most: Volley answers from its own threads. */
    fun idleUntil(done: () -> Boolean): Boolean {
        // Each round idles, checks, then sleeps, so 200 rounds of 50 ms give the 10 s. A timeout
        // returns false instead of failing, so each caller decides what to do.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Signs in with LoginActivity as the launcher starts it; returns the intent it starts, or null. */
    fun signIn(user: String, password: String): Intent? {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        activity.findViewById<EditText>(R.id.etUsername).setText(user)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        // This is a baseline, so only a toast shown by this sign-in ends the wait.
        val toasts = ShadowToast.shownToastCount()
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts }
        // nextStartedActivity removes the intent it returns. It is null when the wait timed out or
        // a toast was shown instead.
        return shadowOf(activity).nextStartedActivity
    }

    /** Runs [resume], which resumes a MainActivity, and waits until the stub has answered its session watch. */
    fun <T> answeringWatch(resume: () -> T): T {
        val answered = watches.get()
        val result = resume()
        // The count can rise from the server's log before the app has handled the answer, hence
        // the extra sleep and idle.
        idleUntil { watches.get() > answered }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /** MainActivity as a sign-in starts it, once its first session watch is answered. */
    fun startMain(): ActivityController<MainActivity> {
        val intent = signIn("alice", "alice123")!!
        return answeringWatch { Robolectric.buildActivity(MainActivity::class.java, intent).setup() }
    }
}
