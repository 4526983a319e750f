/*
 * Handles callbacks from the Meizu push SDK. A tap on a notification opens ReceivedReplyActivity
 * as a fresh task, and a registration status result passes the push ID to
 * ThirdPushManager.setupOfflinePush. Every other callback does nothing, so subscription, switch
 * and unregister results are dropped.
 */
package com.telmemex.mutual.receiver

import android.content.Context
import android.content.Intent
import com.meizu.cloud.pushsdk.MzPushMessageReceiver
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus
import com.telmemex.mutual.activity.ReceivedReplyActivity
import com.telmemex.mutual.tim.ThirdPushManager

class MZPushMessageReceiver : MzPushMessageReceiver() {
    override fun onNotificationClicked(context: Context?, message: MzPushMessage?) {
        // The tapped message is never read, so every notification opens the same screen.
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver's
        // non-Activity context. Combined with FLAG_ACTIVITY_CLEAR_TASK, any activities already in
        // that task are finished first.
        context?.startActivity(Intent(context, ReceivedReplyActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    override fun onPushStatus(context: Context?, pushSwitchStatus: PushSwitchStatus?) {
        /* ignore */
    }

    override fun onSubAliasStatus(context: Context?, subAliasStatus: SubAliasStatus?) {
        /* ignore */
    }

    override fun onUnRegisterStatus(context: Context?, unRegisterStatus: UnRegisterStatus?) {
        /* ignore */
    }

    /**
     * The push ID is forwarded only from onRegisterStatus below, so the ID passed here goes
     * nowhere.
     */
    override fun onRegister(context: Context?, pushId: String?) {
        /* ignore */
    }

    override fun onUnRegister(context: Context?, success: Boolean) {
        /* ignore */
    }

    override fun onSubTagsStatus(context: Context?, subTagsStatus: SubTagsStatus?) {
        /* ignore */
    }

    override fun onRegisterStatus(context: Context?, registerStatus: RegisterStatus?) {
        // A null status or a null pushId becomes an empty string. So setupOfflinePush is called on
        // every status result, and it receives "" when either value is missing.
        ThirdPushManager.setupOfflinePush(registerStatus?.pushId ?: "")
    }

}
