/*
 * Exercises MainActivity's WebView shell under Robolectric. Each test starts from a real sign-in
 * through ApiStub, so the intent extras and first session watch are those of a live run. Small
 * helpers rebuild the expected start URL from the intent and GlobalVariable, pick a dialog by a
 * view it holds, and send raw touch events. Page events and client callbacks are called by hand on
 * the shadow WebView, which records URLs and history but loads nothing.
 */
package com.midazo.kg855

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.midazo.kg855.adapter.MyPreference
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * This is a getter, so it returns the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun web(activity: Activity) = activity.findViewById<WebView>(R.id.webView)

    /**
     * Built from the intent's httpUri, then web_url, the language, &secretToken= and the keys
     * extra. For en it ends in lang=en&secretToken= followed by the session id; only the language
     * varies between calls.
     */
    private fun startUrl(activity: Activity, lang: String) = activity.intent.getStringExtra("httpUri") +
        GlobalVariable().web_url + lang + "&secretToken=" + activity.intent.getStringExtra("keys")

    /** The last shown dialog that holds a view with [id]. */
    private fun dialogWith(id: Int): Dialog = ShadowDialog.getShownDialogs().last { it.findViewById<View>(id) != null }

    /**
     * Down time and event time are 0, as is meta state; coordinates are relative to the view.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun loadsTheStartPageWithJavaScriptAndShowsProgressWhileLoading() {
        val activity = ApiStub.startMain().get()
        val web = web(activity)
        assertEquals(startUrl(activity, "en"), shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        val progress = activity.findViewById<ProgressBar>(R.id.proLoading)
        // Progress must be visible from page start and gone at page finish.
        shadowOf(web).webViewClient.onPageStarted(web, startUrl(activity, "en"), null)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(web).webViewClient.onPageFinished(web, startUrl(activity, "en"))
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun newtabHostsOpenOutsideAndOtherLinksLoadInsideSwitchingTheLanguage() {
        val activity = ApiStub.startMain().get()
        val web = web(activity)
        // Its host appears in the newtab extra, so it opens in an outside ACTION_VIEW activity and
        // the call returns true.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://help.example/faq"))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("http://help.example/faq", outside.dataString)
        // A languages link stays inside, loads as given and stores its language segment.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://site.example/cn/languages"))
        assertEquals("http://site.example/cn/languages", shadowOf(web).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("cn", MyPreference(activity).getLanguage())
    }

    @Test
    fun offlineShowsTheNoInternetDialogOnALinkAndAtStart() {
        val activity = ApiStub.startMain().get()
        val web = web(activity)
        // With no active network, ConnectionDetector reports not connected.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://site.example/games"))
        // The link is consumed but nothing loads: the last URL is still the start page.
        assertEquals(startUrl(activity, "en"), shadowOf(web).lastLoadedUrl)
        assertEquals("No internet connection", dialogWith(R.id.tvTitle).findViewById<TextView>(R.id.tvTitle).text)
        // A second activity started while offline loads no page and shows its own dialog, making
        // two.
        val offline = ApiStub.answeringWatch { Robolectric.buildActivity(MainActivity::class.java, activity.intent).setup().get() }
        assertNull(shadowOf(web(offline)).lastLoadedUrl)
        assertEquals(2, ShadowDialog.getShownDialogs().count { it.findViewById<View>(R.id.tvTitle) != null })
    }

    @Test
    fun javaScriptAlertBecomesANativeDialog() {
        val web = web(ApiStub.startMain().get())
        var confirmed = false
        // JsResult's receiver runs on confirm or cancel. It has already run when onJsAlert
        // returns, so the page isn't left waiting.
        assertTrue(shadowOf(web).webChromeClient.onJsAlert(web, web.url, "Saved", JsResult { confirmed = true }))
        assertEquals("Saved", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        assertTrue(confirmed)
    }

    @Test
    fun fileChooserHandsThePickedFileBackToThePage() {
        val activity = ApiStub.startMain().get()
        val web = web(activity)
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Returning true tells the WebView the picker is handled and the callback will be
        // answered.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, { picked = it }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val file = Uri.parse("content://media/picked.png")
        // The device's WebView engine reads the picker's answer; here a stand-in reads its uri.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            if (args[0] == Activity.RESULT_OK) (args[1] as Intent).data?.let { arrayOf(it) } else null
        }
        // Every provider call returns the Statics proxy. Its used method maps an OK result to its
        // intent's data uri and anything else to null.
        val engine = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        engine.set(null, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
        try {
            // Delivering the result must make the activity hand the parsed uris to the page's
            // callback.
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        } finally {
            // Reset even on failure, so later tests don't reach this provider.
            engine.set(null, null)
        }
        assertArrayEquals(arrayOf(file), picked)
    }

    @Test
    fun fabDragStaysOnScreenAndATapOpensTheMenuThatCloses() {
        val activity = ApiStub.startMain().get()
        val fab = activity.findViewById<View>(R.id.fab)
        // Both axes are expected to clamp to this left margin.
        val margin = (fab.layoutParams as ViewGroup.MarginLayoutParams).leftMargin.toFloat()
        val shown = ShadowDialog.getShownDialogs().size
        touch(fab, MotionEvent.ACTION_DOWN, 100f, 100f)
        // Drags far past the top left corner; the fab must stop at the margin and open nothing.
        touch(fab, MotionEvent.ACTION_MOVE, -5000f, -5000f)
        touch(fab, MotionEvent.ACTION_UP, -5000f, -5000f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(margin, fab.x, 0f)
        assertEquals(margin, fab.y, 0f)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        touch(fab, MotionEvent.ACTION_DOWN, 100f, 100f)
        // A move of 2 px and 1 px still counts as a tap and opens the menu.
        touch(fab, MotionEvent.ACTION_UP, 102f, 101f)
        val menu = dialogWith(R.id.btnHome)
        assertEquals("What is your choice?", menu.findViewById<TextView>(R.id.tvMsgContent).text)
        menu.findViewById<Button>(R.id.btnClose).performClick()
        assertFalse(menu.isShowing)
    }

    @Test
    fun menuGoesHomeBackInHistoryOrToTheNewLanguageAndLogsOut() {
        val activity = ApiStub.startMain().get()
        val web = web(activity)
        shadowOf(web).pushEntryToHistory(startUrl(activity, "en"))
        // The history entries are pushed by hand; the games link also goes through the client as a
        // tap would.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://site.example/games")
        shadowOf(web).pushEntryToHistory("http://site.example/games")
        activity.findViewById<View>(R.id.fab).performClick()
        val menu = dialogWith(R.id.btnHome)
        // With the language unchanged, Back goes one step back in history.
        menu.findViewById<Button>(R.id.btnBacks).performClick()
        assertEquals(startUrl(activity, "en"), web.url)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://site.example/kh/languages")
        // After a language change, Back reloads the start page in the new language instead.
        menu.findViewById<Button>(R.id.btnBacks).performClick()
        assertEquals(startUrl(activity, "kh"), shadowOf(web).lastLoadedUrl)
        // Logging out starts LoginActivity; nextStartedActivity consumes that start.
        menu.findViewById<Button>(R.id.btnLogout).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://site.example/games")
        // Home loads the start page in the stored language and closes the menu.
        menu.findViewById<Button>(R.id.btnHome).performClick()
        assertEquals(startUrl(activity, "kh"), shadowOf(web).lastLoadedUrl)
        assertFalse(menu.isShowing)
    }

    @Test
    fun faceIdConfirmSavesTheSignedInUsersCredentials() {
        // Sign-in shows a dialog with a confirm button; confirming opens a biometric prompt.
        ApiStub.startMain()
        dialogWith(R.id.btnConfirm).findViewById<Button>(R.id.btnConfirm).performClick()
        // Each idle runs the main-thread posts of the prompt and its callback.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric's shadow reports a successful authentication to the current prompt.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        val sp = app.getSharedPreferences("My_PREFERENCE", Context.MODE_PRIVATE)
        assertEquals("alice", sp.getString("UsernameFT", null))
        assertEquals("alice123", sp.getString("PasswordFT", null))
    }

    @Test
    fun backKeyGoesBackInWebHistoryAndTheWebViewKeepsItsStateAndSetupWhenRecreated() {
        val controller = ApiStub.startMain()
        var web = web(controller.get())
        shadowOf(web).pushEntryToHistory(startUrl(controller.get(), "en"))
        shadowOf(web).pushEntryToHistory("http://site.example/games")
        shadowOf(web).pushEntryToHistory("http://site.example/games/1")
        // Both down and up are sent, as a real key press does; together they make one step back.
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals("http://site.example/games", web.url)
        // The new instance starts its own session watch, so recreate waits for it.
        ApiStub.answeringWatch { controller.recreate() }
        web = web(controller.get())
        assertEquals("http://site.example/games", web.url)
        // Page, history, settings and link routing must all survive recreation.
        assertTrue(web.canGoBack())
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://help.example/faq"))
        assertEquals("http://help.example/faq", shadowOf(controller.get()).nextStartedActivity.dataString)
    }
}
