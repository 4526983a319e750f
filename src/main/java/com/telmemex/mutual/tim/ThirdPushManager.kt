package com.telmemex.mutual.tim

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.coloros.mcssdk.callback.PushAdapter
import com.meizu.cloud.pushsdk.PushManager
import com.telmemex.mutual.App
import com.telmemex.mutual.model.User
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMOfflinePushToken
import com.tencent.imsdk.manager.BaseManager
import com.tencent.imsdk.utils.IMFunc
import com.xiaomi.mipush.sdk.MiPushClient

object ThirdPushManager {
    val XM_BUZID = 6779
    val HW_BUZID = 1234
    val OP_BUZID = 6810
    val VO_BUZID = -1
    val MZ_BUZID = -1

    val XM_APP_ID = "YOUR_XIAOMI_APP_ID"
    val XM_APP_KEY = "YOUR_XIAOMI_APP_KEY"

    val MZ_APP_ID = "YOUR_MEIZU_APP_ID"
    val MZ_APP_KEY = "YOUR_MEIZU_APP_KEY"

    val OP_APP_KEY = "YOUR_OPPO_APP_KEY"
    val OP_APP_SECRET = "YOUR_OPPO_APP_SECRET"


    internal var offlinePushReady = false
    private var token: String? = null
    internal var countDownTimer: CountDownTimer? = null

    fun setupOfflinePush(token: String) {
        // Empty tokens are ignored, and once a token has been accepted, later tokens are dropped.
        if (!offlinePushReady && token.isNotEmpty()) {
            this.token = token
            if (BaseManager.getInstance().isLogined) {
                setup()
            } else {
                // Posted to the main looper because CountDownTimer needs a Looper thread. It runs
                // 10 minutes and ticks every 5 seconds, about 120 attempts.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    // A token delivered again replaces the retry timer of the one before.
                    countDownTimer?.cancel()
                    countDownTimer =
                        object : CountDownTimer(1000 * 60 * 10, 1000 * 5) {
                            override fun onTick(millisUntilFinished: Long) {
                                Log.d("XMPushMessageReceiver", "onTick($millisUntilFinished)")
                                // Login is asynchronous, so each tick reloads the config and
                                // retries it until IMSDK reports logged in.
                                if (User.self != null && !BaseManager.getInstance().isLogined) {
                                    IMConfig.loadConfig { isSuccess, config, _ ->
                                        if (isSuccess && config != null) {
                                            IM.initial(config.sdkAppId)
                                            IM.login(
                                                config.identifier,
                                                config.userSig
                                            )
                                        }
                                    }
                                }
                                // A no-op until login completes; a later tick hands the token
                                // over.
                                setup()
                            }

                            // When the timer finishes, retries stop and the token stays unset.
                            override fun onFinish() {
                            }
                        }
                    countDownTimer?.start()
                }
            }
        }
    }

    /**
     * Huawei and Vivo are not registered here. Only Oppo returns its id through this callback, and
     * a null id is dropped.
     */
    fun registerOfflinePush() {
        if (IMFunc.isBrandXiaoMi()) {
            MiPushClient.registerPush(App.context, XM_APP_ID, XM_APP_KEY)
        } else if (IMFunc.isBrandMeizu()) {
            PushManager.register(App.context, MZ_APP_ID, MZ_APP_KEY)
        } else if (IMFunc.isBrandOppo()) {
            com.coloros.mcssdk.PushManager.getInstance()
                .register(
                    App.context, OP_APP_KEY, OP_APP_SECRET,
                    object : PushAdapter() {
                        override fun onRegister(responseCode: Int, registerID: String?) {
                            registerID?.let {
                                setupOfflinePush(it)
                            }
                        }
                    }
                )
        }
    }

    internal fun setup() {
        Log.d("XMPushMessageReceiver", "setup() called")
        if (!BaseManager.getInstance().isLogined) {
            return
        }

        var businessId = -1
        if (IMFunc.isBrandXiaoMi()) {
            businessId = XM_BUZID
        } else if (IMFunc.isBrandHuawei()) {
            businessId = HW_BUZID
        } else if (IMFunc.isBrandMeizu()) {
            businessId = MZ_BUZID
        } else if (IMFunc.isBrandOppo()) {
            businessId = OP_BUZID
        } else if (IMFunc.isBrandVivo()) {
            businessId = VO_BUZID
        }
        // Meizu, Vivo and unlisted brands end here, so offlinePushReady stays false for them.
        if (businessId == -1) {
            return
        }

        // Hand the vendor push token to IMSDK
        val token = TIMOfflinePushToken(businessId.toLong(), this.token)
        TIMManager.getInstance()
            .setOfflinePushToken(token, object : TIMCallBack {
                override fun onError(code: Int, desc: String) {
                    Log.d(
                        "XMPushMessageReceiver",
                        "setOfflinePushToken err code = $code"
                    )
                    // Stops retrying, but offlinePushReady stays false, so a later
                    // setupOfflinePush call can try again.
                    countDownTimer?.cancel()
                }

                override fun onSuccess() {
                    // Blocks every later setupOfflinePush call.
                    offlinePushReady = true
                    countDownTimer?.cancel()
                    Log.d("XMPushMessageReceiver", "setOfflinePushToken success")
                }
            })
    }
}
