package com.telmemex.mutual.tim

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.telmemex.mutual.App
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMOfflinePushSettings
import com.tencent.imsdk.TIMSdkConfig
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs

object IM {

    /**
     * Initializes IMSDK with log printing off and offline push on, then TUIKit with the same
     * appId.
     */
    fun initial(appId: Int) {
        val timConfig = TIMSdkConfig(appId)
        timConfig.setLogLevel(6)
        timConfig.enableLogPrint(false)
        TIMManager.getInstance().init(App.context, timConfig)
        TIMManager.getInstance().setOfflinePushSettings(TIMOfflinePushSettings().apply {
            isEnabled = true
        })

        TUIKit.init(App.context, appId, TUIKitConfigs.getConfigs())
    }

    fun login(identifier: String, userSig: String) {
        TIMManager.getInstance().login(identifier, userSig, object : TIMCallBack {
            override fun onSuccess() {
                Log.d("IM", "login success")
                //获取未读消息数量
                val unread = TIMManager.getInstance().conversationList.fold(0) { acc, conversation ->
                    acc + conversation.unreadMessageNum.toInt()
                }
                // Local broadcast only: receivers must register for the action "unread-count" and
                // read the Int extra "count".
                LocalBroadcastManager.getInstance(App.context).sendBroadcast(Intent("unread-count").apply {
                    putExtra("count", unread)
                })
            }

            // A failed login is only logged, with no retry and nothing reported to the caller.
            override fun onError(code: Int, desc: String?) {
                Log.d("IM", "error code = $code, cause = $desc")
            }
        })
    }

    fun logout() {
        TIMManager.getInstance().logout(object : TIMCallBack {
            override fun onSuccess() {
                Log.d("IM", "logout success")
            }

            override fun onError(code: Int, desc: String?) {
                Log.d("IM", "logout failed: code = $code, cause = $desc")
            }
        })
    }
}
