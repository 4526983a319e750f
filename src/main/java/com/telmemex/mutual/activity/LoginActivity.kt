/*
 * Signs a user in with a mobile number and password, through WeChat, or through Alipay, and links
 * to registration. The password path calls User.loginBy and, once User.refreshSelfInfo reports
 * back, starts MainActivity in a cleared task. The WeChat path only sends an authorization
 * request. Its code comes back in the static WXEntryActivity.code, which onResume posts to
 * Client.api.wechatLogin and then clears. The Alipay path fetches an auth string, runs AuthTask on
 * a worker thread and posts the returned auth_code from the UI thread. Both of these paths store
 * token and autoPassword in App.sf, and open BindMobileActivity if the refreshed user has no
 * mobile number.
 */
package com.telmemex.mutual.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.alipay.sdk.app.AuthTask
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.telmemex.mutual.App
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.User
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.RetrofitCallback
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator
import com.telmemex.mutual.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        findViewById<Button>(R.id.regisButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each empty field shows its hint as a toast and returns before any request is
                // made. The mobile field is checked before the password field.
                if (findViewById<EditText>(R.id.mobileField).text.isEmpty()) {
                    Toast.makeText(this@LoginActivity, R.string.mobileFieldHint, Toast.LENGTH_SHORT)
                        .show()
                    return
                }

                if (findViewById<TextInputEditText>(R.id.passwordField).text?.isEmpty() == true) {
                    Toast.makeText(
                        this@LoginActivity,
                        R.string.passwordFieldHint,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                // The indicator stays up until loginBy calls back. The callback hides it and
                // toasts the message whether or not the login succeeded.
                this@LoginActivity.showIndicator()
                val mobile = findViewById<EditText>(R.id.mobileField).text.toString().trim()
                val password = findViewById<TextInputEditText>(R.id.passwordField).text.toString()
                // Both values are trimmed before they are sent, so spaces around either entry are
                // dropped.
                User.loginBy(mobile, password.trim()) { success, data, msg ->
                    hideIndicator()
                    toast(msg)
                    if (success) {
                        // true goes to the parameter that MainActivity names loginIM. MainActivity
                        // starts only after the self info has been refreshed.
                        User.refreshSelfInfo(true) {
                            startActivity(
                                Intent(
                                    this@LoginActivity,
                                    MainActivity::class.java
                                ).apply {
                                    // NEW_TASK together with CLEAR_TASK removes every activity
                                    // already in the task, so Back from MainActivity cannot return
                                    // here.
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                })
                            finish()
                        }
                    }
                }
            }
        })
        val gotoRegis = getString(R.string.gotoRegis)
        // The last two characters of the text act as the registration link
        val spannableString = SpannableString(gotoRegis)
        // Both spans cover [length - 2, length). For a ten-character string that is indices 8 and
        // 9, so the string resource must have at least two characters.
        spannableString.setSpan(
            ForegroundColorSpan(Color.RED),
            gotoRegis.length - 2,
            gotoRegis.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(
                    Intent(
                        this@LoginActivity,
                        RegistrationActivity::class.java
                    )
                )
            }

            // super applies the usual link styling, and only the underline is turned off
            // afterwards.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, gotoRegis.length - 2, gotoRegis.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.gotoRegis).text = spannableString
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, so
        // the link would not respond.
        findViewById<TextView>(R.id.gotoRegis).movementMethod = LinkMovementMethod.getInstance()
        findViewById<ImageButton>(R.id.loginWechat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This only sends the SendAuth request. The code it yields is picked up later in
                // onResume through WXEntryActivity.code.
                if (App.self.wxApi.isWXAppInstalled) {
                    val req = SendAuth.Req()
                    req.scope = "snsapi_userinfo"
                    req.state = "wx_login"
                    App.self.wxApi.sendReq(req)
                } else {
                    Toast.makeText(this@LoginActivity, R.string.wechat_not_installed, Toast.LENGTH_SHORT).show()
                }
            }
        })
        findViewById<ImageButton>(R.id.loginAlipay).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                this@LoginActivity.showIndicator()
                // The server supplies the string handed to AuthTask. If the response has no "info"
                // string, the indicator is already hidden and nothing else happens.
                Client.api.getAlipayAuthInfo().enqueue(RetrofitCallback { success, data, msg ->
                    hideIndicator()
                    if (success) {
                        data?.get("info")?.asString?.let { authStr ->
                            Thread(Runnable {
                                // authV2 waits for the Alipay flow to finish, so it runs on this
                                // plain Thread, and every UI step afterwards is posted back with
                                // runOnUiThread.
                                val authResult = AuthTask(this@LoginActivity).authV2(authStr, true)
                                // Only a resultStatus of exactly "9000" leads to parsing the
                                // result. Any other value toasts the memo text instead.
                                if (authResult["resultStatus"] == "9000") {
                                    // The result is a list of key=value pairs joined by '&'
                                    authResult["result"]?.split("&")?.forEach {
                                        // For a result of "success=true&auth_code=A1&user_id=7",
                                        // only the pair "auth_code=A1" matches, and its part after
                                        // '=' gives authCode "A1". Pairs with other keys are
                                        // ignored.
                                        if (it.split("=").first() == "auth_code") {
                                            val authCode = it.split("=").last();
                                            runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    this@LoginActivity.showIndicator()
                                                    // The indicator shown just before is hidden on
                                                    // failure, or on success only after refreshSelfInfo
                                                    // calls back.
                                                    Client.api.postAlipayAutoCode(
                                                        JsonObject().apply {
                                                            addProperty("code", authCode)
                                                            addProperty("mode", "alipay")
                                                        }).enqueue(RetrofitCallback { success, data, msg ->
                                                        if (success) {
                                                            // token and autoPassword are each stored only when
                                                            // present, so a missing field leaves whatever App.sf
                                                            // already holds.
                                                            data?.get("token")?.asString?.let { token ->
                                                                App.sf.edit().putString("token", token).apply()
                                                            }
                                                            data?.get("autoPassword")?.asString?.let { autoPassword ->
                                                                App.sf.edit().putString("autoPassword", autoPassword).apply()
                                                            }
                                                            User.refreshSelfInfo(true) {
                                                                hideIndicator()
                                                                // A user without a mobile number goes to
                                                                // BindMobileActivity. This path starts MainActivity
                                                                // without the clear-task flags used by the password
                                                                // login, and it does not finish this activity.
                                                                if (User.self?.mobile.isNullOrEmpty()) {
                                                                    startActivity(Intent(this@LoginActivity, BindMobileActivity::class.java))
                                                                } else {
                                                                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                                                                }
                                                            }
                                                        } else {
                                                            hideIndicator()
                                                            toast(msg)
                                                        }
                                                    })
                                                }
                                            })
                                        }
                                    }
                                } else {
                                    runOnUiThread(object : Runnable {
                                        override fun run() {
                                            toast(authResult["memo"]!!)
                                        }
                                    })
                                }
                            }).start()
                        }
                    } else {
                        toast(msg)
                    }
                })
            }
        })
    }

    /**
     * This runs again when the user returns from WeChat, which is when WXEntryActivity.code is
     * read.
     */
    override fun onResume() {
        super.onResume()
        if (WXEntryActivity.code != null) {
            // The code is copied into the request body before the call is queued, so clearing it
            // below does not affect this request.
            Client.api.wechatLogin(JsonObject().apply { addProperty("code", WXEntryActivity.code) }).enqueue(RetrofitCallback { success, data, msg ->
                if (success) {
                    App.sf.edit().let { editor ->
                        editor.putString("token", data?.get("token")?.asString)
                        // Unlike the Alipay path, both keys are written even when the response
                        // lacks them, with null passed to putString.
                        editor.putString("autoPassword", data?.get("autoPassword")?.asString)
                        editor.apply()
                    }
                    User.refreshSelfInfo(true) {
                        // This uses the same mobile check as the Alipay path. Only the
                        // MainActivity start clears the task, and this activity is not finished in
                        // either branch.
                        if (User.self?.mobile.isNullOrEmpty()) {
                            startActivity(Intent(this@LoginActivity, BindMobileActivity::class.java))
                        } else {
                            startActivity(
                                Intent(
                                    this@LoginActivity,
                                    MainActivity::class.java
                                ).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                })
                        }
                    }
                }
            })
            // Clearing the shared code makes later calls to onResume skip this block, so the same
            // code is not posted twice.
            WXEntryActivity.code = null
        }
    }
}
