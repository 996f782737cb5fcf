/*
 * Signs a user in through two chained form posts, then opens MainActivity with the result. A tap
 * on the login button asks the API for the site's domain info. Only a domain answer with code "1"
 * sends the login post, and only a login code of "1" starts MainActivity with the domain and
 * session in its extras. Both posts share one Volley queue that the activity owns and stops when
 * it is destroyed.
 */
package com.midazo.kg855

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson

class LoginActivity : AppCompatActivity() {

    /**
     * Created on first use and shared by both posts; each activity instance gets its own queue.
     */
    private val queue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.btnLogin).setOnClickListener { getDomain() }
    }

    private fun post(page: String, params: Map<String, String>, onResponse: (String) -> Unit) {
        val request: StringRequest = object : StringRequest(
            Method.POST,
            "https://api.example/index.php?page=$page",
            Response.Listener<String> { response -> if (response != null) onResponse(response) },
            Response.ErrorListener { error -> Log.d("888", error.message.toString()) }
        ) {
            // Volley form-encodes this map as the POST body.
            override fun getParams(): Map<String, String> = params
        }
        queue.add(request)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatcher threads, so a destroyed activity leaves none running.
        queue.stop()
    }

    private fun getDomain() {
        post("domain_info", mapOf("web_id" to GlobalVariable().gweb_id)) { response ->
            val domainInfo = Gson().fromJson(response, UserEntity.DomainInfo::class.java)
            if (domainInfo.code == "1") login(domainInfo.data)
            else Toast.makeText(this, domainInfo.errMsg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The fields are read when the domain answer arrives, not when the button was tapped.
     */
    private fun login(domain: UserEntity.DataDomain) {
        val username = findViewById<EditText>(R.id.etUsername).text.toString()
        val password = findViewById<EditText>(R.id.etPassword).text.toString()
        val params = mapOf("web_id" to GlobalVariable().gweb_id, "useracc" to username, "password" to password)
        post("login", params) { response ->
            val userInfo = Gson().fromJson(response, UserEntity.MineUserInfo::class.java)
            if (userInfo.code != "1") {
                Toast.makeText(this, userInfo.msg, Toast.LENGTH_LONG).show()
                return@post
            }
            getSharedPreferences("My_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("Username", username)
                .putString("Password", password)
                .apply()
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("httpUri", domain.domain)
            intent.putExtra("newtab", domain.new_tab)
            // keys and sessid both carry the session id.
            intent.putExtra("keys", userInfo.data.session_id)
            intent.putExtra("userid", userInfo.data.user_id)
            intent.putExtra("sessid", userInfo.data.session_id)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }
}
