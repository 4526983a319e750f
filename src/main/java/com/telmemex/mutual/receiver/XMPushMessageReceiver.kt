/*
 * Handles Xiaomi push callbacks. A successful register command on a Xiaomi-branded device passes
 * its token to ThirdPushManager.setupOfflinePush. A tapped notification opens
 * ReceivedReplyActivity in a cleared new task.
 */
package com.telmemex.mutual.receiver

import android.content.Context
import android.content.Intent
import com.telmemex.mutual.activity.ReceivedReplyActivity
import com.telmemex.mutual.tim.ThirdPushManager
import com.tencent.imsdk.utils.IMFunc
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class XMPushMessageReceiver : PushMessageReceiver() {
    override fun onReceiveRegisterResult(context: Context?, miPushCommandMessage: MiPushCommandMessage) {
        // getOrNull guards an empty argument list and ?. guards a null one, so token becomes null
        // instead of throwing when no argument came back.
        val token = miPushCommandMessage.commandArguments?.getOrNull(0)
        if ("register" == miPushCommandMessage.command) {
            // All three conditions must hold: result code 0, a token present, and
            // IMFunc.isBrandXiaoMi() returning true. Otherwise nothing is registered.
            if (miPushCommandMessage.resultCode == 0L && token != null && IMFunc.isBrandXiaoMi()) {
                ThirdPushManager.setupOfflinePush(token)
            }
        }
    }

    override fun onNotificationMessageClicked(context: Context?, miPushMessage: MiPushMessage?) {
        // Same launch as the Meizu receiver; the message itself is unused.
        context?.startActivity(Intent(context, ReceivedReplyActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    override fun onNotificationMessageArrived(context: Context?, miPushMessage: MiPushMessage?) {
        /* do nothing */
    }
}
