/*
 * Receives the outcome of a WeChat login: onCreate hands the launching intent to the app's shared
 * WeChat API, which calls onResp with the result. A success stores the authorization code in the
 * companion field, any other result shows a login-failed toast, and each non-null response
 * finishes the activity.
 */
package com.telmemex.mutual.wxapi

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.telmemex.mutual.App
import com.telmemex.mutual.R
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

private const val TAG = "WXEntryActivity"

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    companion object {
        /**
         * Stays null until a successful response, and each later success overwrites it.
         */
        var code: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.self.wxApi.handleIntent(this.intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {
        // ignore
    }

    override fun onResp(baseResp: BaseResp?) {
        // Returns early without calling finish().
        if (baseResp == null) return
        when (baseResp.errCode) {
            BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show()
                finish()
            }

            BaseResp.ErrCode.ERR_OK -> {
                // Assumes an ERR_OK response is a SendAuth.Resp; any other response type would
                // throw ClassCastException here.
                val code = (baseResp as SendAuth.Resp).code
                Log.d(TAG, "onResp: code received")
                Companion.code = code
                finish()
            }

            else -> {
                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
}
