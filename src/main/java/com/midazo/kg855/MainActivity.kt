/*
 * Shows the app's web content in a full-screen WebView, with a draggable floating button that
 * opens a Home / Back / Logout menu. onCreate clears session cookies and builds the WebView from
 * the intent extras "httpUri", "keys" and "newtab". It may also offer a biometric prompt, chosen
 * by the credentials saved in the "My_PREFERENCE" SharedPreferences. The language code in langs is
 * set in attachBaseContext, updated whenever the page navigates to a language URL, and used for
 * the page URL and the dialog strings. While the activity is resumed, a main-thread handler sends
 * a POST every 10 seconds and opens LoginActivity when the reply code is not "1". Page file
 * uploads go through the chrome client's chooser hooks and finish in onActivityResult.
 */
package com.midazo.kg855

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.midazo.kg855.adapter.MyPreference
import com.midazo.kg855.adapter.ShareUserLogin
import com.midazo.kg855.adapter.WrapperLanguage
import java.util.concurrent.Executor
import kotlin.math.abs

class MainActivity : AppCompatActivity(), View.OnTouchListener {

    /**
     * Offset between the view's position and the finger's raw screen position, taken at
     * ACTION_DOWN. ACTION_MOVE adds it back so the button keeps the same grab point under the
     * finger.
     */
    private var dX = 0f
    private var dY = 0f
    /**
     * Pending callback from onShowFileChooser; non-null means the page is still waiting for a
     * file. A new chooser cancels it, and onActivityResult delivers the result and clears it.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Request code for the onShowFileChooser path. It is matched only in the Lollipop-and-later
     * branch of onActivityResult.
     */
    val REQUEST_SELECT_FILE = 100
    /**
     * Request code for the openFileChooser overloads. It is matched only in the pre-Lollipop
     * branch of onActivityResult.
     */
    private val FILECHOOSER_RESULTCODE = 1
    /**
     * Raw screen position at ACTION_DOWN. ACTION_UP compares against it to tell a click from a
     * drag.
     */
    private var downRawX: Float = 0f
    private var downRawY: Float = 0f
    /**
     * Assigned in attachBaseContext, which runs before onCreate, so every later method can use it.
     */
    lateinit var myPreference: MyPreference
    /**
     * Current language code. attachBaseContext turns a stored "in" into "id", and findLanguange
     * overwrites it after each in-app navigation.
     */
    var langs: String = ""
    /**
     * Value of langs just before the latest findLanguange call. The menu's Back button compares
     * the two to choose between going back in history and reloading.
     */
    var oldLang: String = ""
    /**
     * Callback for the pre-Lollipop openFileChooser path, cleared after onActivityResult delivers
     * to it.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Host of the last URL this activity loaded itself in shouldOverrideUrlLoading.
     */
    var urlPub: String = ""
    /**
     * Both are assigned only in showBiomertricDialog / showBiomertricDialog2. onCreate calls one
     * of them in exactly the branches where it then shows alertFaceId, whose Confirm button uses
     * biometricPrompt.
     */
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private var promptInfo: BiometricPrompt.PromptInfo? = null
    private var myUserLogin: ShareUserLogin? = null

    companion object {

        /**
         * Raw-pixel threshold applied to each axis. Down at (100,200) and up at (106,195) moves 6
         * and 5, both below 10, so the gesture counts as a click.
         */
        private const val CLICK_DRAG_TOLERANCE = 10f
    }
    /**
     * Created in onCreate, which always precedes the onResume that first posts to it.
     */
    lateinit var mainHandler: Handler
    /**
     * Self-rescheduling loop: each run sends one request and reposts itself 10000 ms later.
     * onResume starts the chain and onPause removes the pending run, so only one chain exists at a
     * time.
     */
    private val logoutTimerTask = object : Runnable {
        override fun run() {
           logoutTimer()
            mainHandler.postDelayed(this, 10000)
        }
    }

    /**
     * Created on first use, normally the first logoutTimer run after onResume, and stopped in
     * onDestroy.
     */
    private val mLogoutQueue by lazy { Volley.newRequestQueue(this) }

    /**
     * Sends web_id, user_id and session_id as form fields and parses the JSON reply into
     * UserEntity.DataLogout. Any code other than "1" opens LoginActivity. A network error is only
     * logged, so a failed request never leads to the login screen.
     */
    fun logoutTimer(){
        val mLogoutRequest: StringRequest = object : StringRequest(
            Method.POST,
            "https://api.example/index.php?page=credit_submitter",
            Response.Listener<String> { response ->
                if (null == response) return@Listener
                // The reply must deserialize into DataLogout with a code field for the check
                // below.
                val myData: UserEntity.DataLogout = Gson().fromJson(response, UserEntity.DataLogout::class.java)
                if (myData.code != "1") {
                    startActivity(Intent(this, LoginActivity::class.java))
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                }
            }, Response.ErrorListener { error ->
                Log.d("888", error.message.toString())
            }
        ) {

            // Volley calls this when it builds the POST body, so the extras are read again on
            // every run. A missing extra becomes the text "null", because toString() on a null
            // String? returns "null".
            override fun getParams(): Map<String, String>? {
                val gv = GlobalVariable()
                val params: MutableMap<String, String> = HashMap()
                val user_id = intent.getStringExtra("userid").toString()
                val web_id = gv.gweb_id
                val session_id = intent.getStringExtra("sessid").toString()
                params.put("web_id", web_id)
                params.put("user_id", user_id)
                params.put("session_id", session_id)
                return params
            }
        }
        mLogoutQueue.add(mLogoutRequest)
    }

    /**
     * On Lollipop and later, only REQUEST_SELECT_FILE is handled and any other request code is
     * ignored without a message. Before Lollipop, FILECHOOSER_RESULTCODE is handled and any other
     * code shows the "Failed to Upload Image" toast.
     */
    override fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, responseCode, intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null) return
                // parseResult turns the result code and intent into the Uri array the page
                // expects, or null on cancel. The callback is cleared so the next chooser does not
                // treat it as still pending.
                uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(responseCode, intent))
                uploadMessage = null
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return
            // Use MainActivity.RESULT_OK if you're implementing WebView inside Fragment
            // Use RESULT_OK only if you're implementing WebView inside an Activity
            var result = if (intent == null || responseCode != Activity.RESULT_OK) null else intent.data
            // A null result, from a cancel or a missing intent, still completes the callback so
            // the page's file input is released.
            mUploadMessage!!.onReceiveValue(result)
            mUploadMessage = null
        } else Toast.makeText(this, "Failed to Upload Image", Toast.LENGTH_LONG).show()
    }

    /**
     * Every finish of this activity plays the same slide animation that logout and the login
     * redirect use.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
    /**
     * Custom dialog that offers to turn on biometric sign-in. Confirm repeats onCreate's
     * credential test to choose between the "set" and "override" prompts, and does nothing beyond
     * closing when neither case holds. Cancelling the dialog restores immersive mode.
     */
    private fun alertFaceId() {
        val view = LayoutInflater.from(this).inflate(R.layout.alert_facetouch, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        val dialog = builder.show()
        // Fixed 800 x 600 pixel window over a transparent background, so the inflated layout draws
        // its own shape.
        dialog.window!!.setLayout(800, 600)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            val sp = getSharedPreferences("My_PREFERENCE", Context.MODE_PRIVATE)
            val usernameFT = sp.getString("UsernameFT", "").toString()
            val pwordFT = sp.getString("PasswordFT", "").toString()
            val username = sp.getString("Username", "").toString()
            // Nothing saved under UsernameFT and PasswordFT: show the prompt that offers to set
            // them.
            if (usernameFT.equals("") && pwordFT.equals("")){
                biometricPrompt.authenticate(createPromptInfo())
            }else if (usernameFT != username && usernameFT != ""){
                biometricPrompt.authenticate(createPromptInfo2())
            }
            dialog.dismiss()
        }
        dialog.setOnCancelListener {
            setFullScreen()
        }
    }
    /**
     * clearWb and hideStatusBar run before setContentView, because requestWindowFeature must be
     * called before any content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        clearWb()
        hideStatusBar()
        setFullScreen()
        setContentView(R.layout.activity_main)
        mainHandler = Handler(Looper.getMainLooper())
        findViewById<FloatingActionButton>(R.id.fab).setOnTouchListener(this)
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { alertDialogLogout() }
        // A non-null savedInstanceState means the activity was recreated. onRestoreInstanceState
        // then restores the WebView, so loadWebview skips both the connectivity check and the
        // initial loadUrl.
        loadWebview(savedInstanceState != null)
        val sp = getSharedPreferences("My_PREFERENCE", Context.MODE_PRIVATE)
        val usernameFT = sp.getString("UsernameFT", "").toString()
        val pwordFT = sp.getString("PasswordFT", "").toString()
        val username = sp.getString("Username", "").toString()
        // Example: UsernameFT "a", PasswordFT "p" and Username "b" take the second branch. If
        // UsernameFT equals Username, no prompt is prepared or shown.
        if (usernameFT.equals("") && pwordFT.equals("")){
            showBiomertricDialog()
            alertFaceId()
        }else if (usernameFT != username && usernameFT != ""){
            showBiomertricDialog2()
            alertFaceId()
        }
    }
    /**
     * The prompt runs its callbacks on the main thread. Success copies the current Username and
     * Password into the FT keys. An error, including a user cancel, only calls super and leaves
     * the preferences unchanged. Each failed attempt shows a toast.
     */
    private fun showBiomertricDialog() {
        executor = ContextCompat.getMainExecutor(this)
        biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
            }
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                val sp = getSharedPreferences("My_PREFERENCE", Context.MODE_PRIVATE)
                val username = sp.getString("Username", "").toString()
                val pword = sp.getString("Password", "").toString()
                setUserPasswordFT(username, pword)
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Toast.makeText(applicationContext, "Authentication failed", Toast.LENGTH_SHORT).show()
            }
        })
    }
    /**
     * Prompt for first-time setup. Without a device-credential fallback, BiometricPrompt requires
     * the negative button text. Confirmation is turned off, so a passive biometric such as face
     * succeeds without an extra tap.
     */
    private fun createPromptInfo(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle("Face ID / Touch ID")
            .setSubtitle("Do you want to set Face ID / Touch ID?")
            .setNegativeButtonText("Cancel")
            .setConfirmationRequired(false)
            .build()
    }
    /**
     * Same callbacks as showBiomertricDialog. Only the PromptInfo passed by alertFaceId's Confirm
     * button differs.
     */
    private fun showBiomertricDialog2() {
        executor = ContextCompat.getMainExecutor(this)
        biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
            }
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                val sp = getSharedPreferences("My_PREFERENCE", Context.MODE_PRIVATE)
                val username = sp.getString("Username", "").toString()
                val pword = sp.getString("Password", "").toString()
                setUserPasswordFT(username, pword)
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Toast.makeText(applicationContext, "Authentication failed", Toast.LENGTH_SHORT).show()
            }
        })
    }
    private fun createPromptInfo2(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle("Face ID / Touch ID")
            .setSubtitle("Do you want to override Face ID / Touch ID?")
            .setNegativeButtonText("Cancel")
            .setConfirmationRequired(false)
            .build()
    }
    /**
     * apply() writes to disk in the background, but reads of the same SharedPreferences in this
     * process see the new values at once. onCreate and alertFaceId test exactly these keys.
     */
    fun setUserPasswordFT(Username: String, Password: String) {
        val sp = getSharedPreferences("My_PREFERENCE", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("UsernameFT", Username)
        editor.putString("PasswordFT", Password)
        editor.apply()
    }
    /**
     * Runs before onCreate. strLang must not be null or the !! throws. langs gets the normalized
     * code, while WrapperLanguage receives the raw stored value: a stored "in" gives langs "id"
     * but wraps with "in".
     */
    override fun attachBaseContext(newBase: Context) {
        myPreference = MyPreference(newBase)
        var strLang = myPreference.getLanguage()
        var myStrLang = strLang.toString()
        if (myStrLang.equals("in"))
            langs = "id"
        else
            langs = strLang.toString()
        super.attachBaseContext(WrapperLanguage.wrap(newBase, strLang!!))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's history so onRestoreInstanceState can bring it back after recreation
        // without reloading.
        findViewById<WebView>(R.id.webView).saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        findViewById<WebView>(R.id.webView).restoreState(savedInstanceState)
    }

    /**
     * Removes session cookies at every launch, so the page starts without cookies left from an
     * earlier session.
     */
    private fun clearWb() {
        CookieManager.getInstance().removeSessionCookie()
    }

    /**
     * Opens LoginActivity with the extra "hello" = "99". This activity is not finished and stays
     * on the back stack.
     */
    fun logout(){
        var intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("hello", "99")
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Drags the floating button inside its parent and turns a short tap into a click. The view's
     * layout params must be MarginLayoutParams, or the cast below throws.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val layoutParams = view.layoutParams
        val marginParams: ViewGroup.MarginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = motionEvent.rawX
                downRawY = motionEvent.rawY
                dX = view.x - downRawX
                dY = view.y - downRawY
                return true // Consumed
            }
            MotionEvent.ACTION_MOVE -> {
                val viewWidth = view.width
                val viewHeight = view.height
                val viewParent = view.parent as View
                val parentWidth = viewParent.width
                val parentHeight = viewParent.height
                // Each axis is clamped to the parent minus margins. With parentWidth 1080,
                // viewWidth 150 and rightMargin 30, the largest x is 900; raw 1000 plus dX -50
                // gives 950, which is clamped to 900.
                var newX = motionEvent.rawX + dX
                newX = Math.max(
                    marginParams.leftMargin.toFloat(),
                    newX
                )
                newX = Math.min(
                    (parentWidth - viewWidth - marginParams.rightMargin).toFloat(),
                    newX
                )
                var newY = motionEvent.rawY + dY
                newY = Math.max(
                    marginParams.topMargin.toFloat(),
                    newY
                )
                newY = Math.min(
                    (parentHeight - viewHeight - marginParams.bottomMargin).toFloat(),
                    newY
                )
                // A zero-duration animation moves the view at once on every move event.
                view.animate()
                    .x(newX)
                    .y(newY)
                    .setDuration(0)
                    .start()
                return true // Consumed
            } MotionEvent.ACTION_UP -> {
                val upRawX = motionEvent.rawX
                val upRawY = motionEvent.rawY
                val upDX = upRawX - downRawX
                val upDY = upRawY - downRawY
                // Immersive mode is reapplied after every gesture, because system bars can
                // reappear while the user touches the screen.
                setFullScreen()
                // The tap is reported through performClick, which runs the fab's click listener
                // and opens the logout menu. Its return value becomes the touch result.
                return if (abs(upDX) < CLICK_DRAG_TOLERANCE && abs(upDY) < CLICK_DRAG_TOLERANCE) { // A click
                    findViewById<FloatingActionButton>(R.id.fab).performClick()
                } else { // A drag
                    true // Consumed
                }
            }
            else -> {
                return super.onTouchEvent(motionEvent)
            }
        }
    }

    /**
     * Checks the URL for "/xx/languages" markers in a fixed order, and the first match wins. For
     * example, ".../th/languages" sets "th". With no match langs stays the same but is still
     * saved, and oldLang then equals langs.
     */
    fun findLanguange(urlStr: String){
        oldLang = langs
        if (urlStr.contains("/en/languages")){
            langs = "en"
        }else if (urlStr.contains("/cn/languages")) {
            langs = "cn"
        }else if (urlStr.contains("/kh/languages")) {
            langs = "kh"
        }else if (urlStr.contains("/kr/languages")) {
            langs = "kr"
        }else if (urlStr.contains("/ma/languages")) {
            langs = "ma"
        }else if (urlStr.contains("/th/languages")) {
            langs = "th"
        }else if (urlStr.contains("/vn/languages")) {
            langs = "vn"
        }else if (urlStr.contains("/id/languages")) {
            langs = "id"
        }else if (urlStr.contains("/de/languages")) {
            langs = "de"
        }else if (urlStr.contains("/tr/languages")) {
            langs = "tr"
        }else if (urlStr.contains("/mm/languages")) {
            langs = "mm"
        }else if (urlStr.contains("/sq/languages")) {
            langs = "sq"
        }else if (urlStr.contains("/mk/languages")) {
            langs = "mk"
        }
        myPreference.setLanguage(langs)
    }
    /**
     * showLoading is a local captured by the client objects below, so each call to loadWebview
     * gets its own flag.
     */
    private fun loadWebview(restored: Boolean = false) {
        // Shows the loading bar on resource loads until the first delayed hide runs
        var showLoading = true
        var connection = ConnectionDetector()
        val gv = GlobalVariable()
        var newWbUrl = gv.web_url
        // A restored activity skips the connectivity check, because its page comes from saved
        // state.
        if (restored || connection.isConnected(this)) {
            var keys = intent.getStringExtra("keys").toString()
            var urlIn = intent.getStringExtra("httpUri").toString()
            var newtab = intent.getStringExtra("newtab").toString()
            if (findViewById<WebView>(R.id.webView) != null) {
                val webSettings: WebSettings = findViewById<WebView>(R.id.webView).settings
                webSettings.javaScriptEnabled = true
                webSettings.domStorageEnabled = true
                webSettings.allowContentAccess = true
                webSettings.allowFileAccess = true
                webSettings.useWideViewPort = true
                webSettings.loadWithOverviewMode = true
                webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                findViewById<WebView>(R.id.webView).setBackgroundColor(Color.parseColor("#1675F1"))
                findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
                    // While showLoading is set, each resource load shows the progress bar and
                    // schedules a hide 2 seconds later that also clears the flag. After that,
                    // resource loads no longer show the bar until the next navigation sets the
                    // flag again.
                    override fun onLoadResource(view: WebView?, url: String?) {
                        super.onLoadResource(view, url)
                        if (showLoading) {
                            findViewById<ProgressBar>(R.id.proLoading).visibility = View.VISIBLE
                            val handler = Handler()
                            handler.postDelayed({
                                findViewById<ProgressBar>(R.id.proLoading).visibility = View.GONE
                                showLoading = false
                            }, 2000)
                        }
                    }

                    // Every navigation returns true, so the WebView never follows links on its
                    // own. Hosts listed in the "newtab" extra, separated by "##", open in an
                    // external app through ACTION_VIEW. Other URLs load here after language
                    // detection. Offline, the navigation is dropped and the no-internet dialog is
                    // shown. Example: with newtab "a.com##b.com", a link to b.com opens
                    // externally.
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        showLoading = true
                        if (ConnectionDetector().isConnected(this@MainActivity)) {
                            var splitHost = newtab.split("##")
                            var openHost = true
                            for (i in 0..(splitHost.size - 1)) {
                                if (Uri.parse(url).getHost() == splitHost.get(i)) {
                                    openHost = false
                                    var intent = Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                    this@MainActivity.startActivity(intent);
                                    break;
                                }
                            }
                            if (openHost) {
                                // Recorded before the load, so urlPub always names the host of the
                                // navigation just started.
                                urlPub = Uri.parse(url).host.toString()
                                var urlStr = Uri.parse(url).toString()
                                findLanguange(urlStr)
                                if (view != null) {
                                    view.loadUrl(url.toString())
                                    return true
                                }
                            }
                            return true
                        } else {
                            this@MainActivity.showMessage("1")
                            return true
                        }
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        findViewById<ProgressBar>(R.id.proLoading).visibility = View.VISIBLE
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        findViewById<ProgressBar>(R.id.proLoading).visibility = View.GONE
                    }
                }
                findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
                    // The alert is confirmed at once, so page script continues without waiting for
                    // the user to press OK.
                    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                        val newAlertDialog = AlertDialog.Builder(view!!.context)
                            .setTitle("")
                            .setMessage(message)
                            .setPositiveButton("OK") { _, _ ->
                            }
                            .create()
                        newAlertDialog.show()
                        result!!.confirm()
                        return true
                    }

                    // Not an override of the public SDK. This and the two overloads below store
                    // the legacy callback and open an image-only GET_CONTENT chooser, which
                    // finishes in onActivityResult's FILECHOOSER_RESULTCODE branch.
                    protected fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?) {
                        mUploadMessage = uploadMsg
                        val i = Intent(Intent.ACTION_GET_CONTENT)
                        i.addCategory(Intent.CATEGORY_OPENABLE)
                        i.type = "image/*"
                        this@MainActivity.startActivityForResult(
                            Intent.createChooser(i, "File Chooser"),
                            FILECHOOSER_RESULTCODE
                        )
                    }
                    // A chooser still pending is first completed with null, so that request does
                    // not hang. If no activity can handle the intent, the callback is dropped and
                    // false is returned, so the WebView treats the chooser as not shown.
                    override fun onShowFileChooser(mWebView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                        if (uploadMessage != null) {
                            uploadMessage!!.onReceiveValue(null)
                            uploadMessage = null
                        }

                        uploadMessage = filePathCallback

                        val intent = fileChooserParams.createIntent()
                        try {
                            startActivityForResult(intent, REQUEST_SELECT_FILE)
                        } catch (e: ActivityNotFoundException) {
                            uploadMessage = null
                            Toast.makeText(this@MainActivity, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
                            return false
                        }

                        return true
                    }

                    @Suppress("VIRTUAL_MEMBER_HIDDEN") // android-all holds a hidden method of this signature; the SDK does not
                     protected fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
                        mUploadMessage = uploadMsg
                        var i = Intent(Intent.ACTION_GET_CONTENT)
                        i.addCategory(Intent.CATEGORY_OPENABLE)
                        i.type = "image/*"
                        this@MainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
                    }
                     protected fun openFileChooser(uploadMsg: ValueCallback<Uri>?) {
                        mUploadMessage = uploadMsg
                        var i = Intent(Intent.ACTION_GET_CONTENT)
                        i.addCategory(Intent.CATEGORY_OPENABLE)
                        i.type = "image/*"
                        this@MainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
                    }
                }
                // The start URL is httpUri + web_url + language + "&secretToken=" + keys. With
                // langs "en" it ends in "en&secretToken=" followed by the keys extra.
                val urlLang = if (langs.equals("in")) "id" else langs
                // A restored WebView already has its page, so loading here would replace the saved
                // history.
                if (!restored) findViewById<WebView>(R.id.webView).loadUrl(urlIn + newWbUrl + urlLang + "&secretToken=" + keys)
            }
        }else {
            showMessage("1")
        }
    }

    /**
     * post, not postDelayed, so the first server check runs as soon as the activity resumes. Full
     * screen is reapplied because returning from another activity can bring the system bars back.
     */
    override fun onResume() {
        super.onResume()
        setFullScreen()
        mainHandler.post(logoutTimerTask)
    }
    override fun onPause() {
        super.onPause()
        // Removing the pending run stops the loop until the next onResume.
        mainHandler.removeCallbacks(logoutTimerTask)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatchers, so requests still queued are not sent after the activity
        // is gone.
        mLogoutQueue.stop()
    }
    /**
     * "1" shows the localized no-internet dialog. Any other value shows fixed placeholder text
     * with only the Cancel label localized.
     */
    fun showMessage(msg: String) {
        var strLang = myPreference.getLanguage()
        // Wraps with the stored preference rather than langs, so in-app language changes already
        // saved by findLanguange are used.
        val conLocal = WrapperLanguage.wrap(this, strLang!!)
        val res = conLocal.resources
        if (msg=="1"){
            var No_internet_connection = res.getString(R.string.No_internet_connection)
            var Please_turn_on_your_internet = res.getString(R.string.Please_turn_on_your_internet)
            var Cancel = res.getString(R.string.Cancel)
            alertDialog(No_internet_connection, Please_turn_on_your_internet, Cancel)
        }else {
            var Cancel = res.getString(R.string.Cancel)
            alertDialog("Defualt!", "Defualt", Cancel)
        }
    }
    /**
     * Fills the inflated internet dialog with the given texts. The close button only dismisses,
     * while Cancel and a back-press cancel also restore immersive mode.
     */
    private fun alertDialog(title: String, msg: String, strCancel: String) {
        val view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_internet, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        val dialog = builder.show()
        dialog.window!!.setLayout(700, 600)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.findViewById<TextView>(R.id.tvTitle).text = title
        view.findViewById<TextView>(R.id.tvContent).text = msg
        view.findViewById<Button>(R.id.btnCancel).text = strCancel
        view.findViewById<Button>(R.id.btnCloseInternet).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
            setFullScreen()
        }
        dialog.setOnCancelListener {
            setFullScreen()
        }
    }
    /**
     * Labels come from resources wrapped with langs, so the menu follows the page's current
     * language. Home reloads the start URL. Back goes back in history, or reloads when the last
     * navigation changed the language. Back and Logout leave the dialog open.
     */
    private fun alertDialogLogout() {
        val conLocal = WrapperLanguage.wrap(this, langs)
        val res = conLocal.resources
        val view = LayoutInflater.from(this).inflate(R.layout.alert_msglogout, null)
        val builder = AlertDialog.Builder(this)
        view.findViewById<Button>(R.id.btnLogout).text = res.getString(R.string.Logout)
        view.findViewById<Button>(R.id.btnHome).text = res.getString(R.string.Home)
        view.findViewById<Button>(R.id.btnBacks).text = res.getString(R.string.Back)
        view.findViewById<TextView>(R.id.tvMsgTitle).text = res.getString(R.string.Easy_ways)
        view.findViewById<TextView>(R.id.tvMsgContent).text = res.getString(R.string.What_your_choice)
        builder.setView(view)
        val dialog = builder.show()
        dialog.window!!.setLayout(800, 600)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.findViewById<Button>(R.id.btnHome).setOnClickListener {
            loadWebview()
            setFullScreen()
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.btnLogout).setOnClickListener {
            logout()
        }
        view.findViewById<Button>(R.id.btnBacks).setOnClickListener {
            setFullScreen()
            if (oldLang == langs){
                goBack()
            }else {
                loadWebview()
            }
        }
        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            setFullScreen()
            dialog.dismiss()
        }
        dialog.setOnCancelListener {
            setFullScreen()
        }
    }

    /**
     * Back only moves within the WebView history. With no history left it does nothing, so the
     * activity is never closed this way.
     */
    override fun onBackPressed() {
        goBack()
    }

    private fun goBack() {
        if (findViewById<WebView>(R.id.webView) != null)
            if (findViewById<WebView>(R.id.webView).canGoBack()) {
                findViewById<WebView>(R.id.webView).goBack()
            }
    }

    /**
     * Sticky immersive mode hides both system bars and lets them reappear briefly on swipe. It is
     * reapplied after dialogs, touches and resume, because those can bring the bars back.
     */
    private fun setFullScreen(){
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Hide the navigation bar
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Hide the status bar.
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
    /**
     * Removes the title bar and sets the window fullscreen flag. requestWindowFeature only works
     * before setContentView, which is why onCreate calls this first.
     */
    private fun hideStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

}
