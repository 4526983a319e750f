/*
 * Holds process-wide state: when the application is created it stores itself, its context and the
 * private "mutual" preferences in companion fields, then creates and registers the WeChat API with
 * WX_APP_ID.
 */
package com.telmemex.mutual

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class App : Application() {
    lateinit var wxApi: IWXAPI

    override fun onCreate() {
        super.onCreate()
        self = this
        context = applicationContext
        sf = getSharedPreferences("mutual", Context.MODE_PRIVATE)
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true).apply { registerApp(WX_APP_ID) }
    }

    companion object {
        const val WX_APP_ID = "YOUR_WECHAT_APP_ID"

        /**
         * These are set in onCreate, and reading them earlier throws.
         */
        lateinit var self: App
        lateinit var context: Context
        lateinit var sf: SharedPreferences
    }
}
