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
    override fun onNotificationClicked(p0: Context?, p1: MzPushMessage?) {
        p0?.startActivity(Intent(p0, ReceivedReplyActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    override fun onPushStatus(p0: Context?, p1: PushSwitchStatus?) {
        /* ignore */
    }

    override fun onSubAliasStatus(p0: Context?, p1: SubAliasStatus?) {
        /* ignore */
    }

    override fun onUnRegisterStatus(p0: Context?, p1: UnRegisterStatus?) {
        /* ignore */
    }

    override fun onRegister(p0: Context?, p1: String?) {
        /* ignore */
    }

    override fun onUnRegister(p0: Context?, p1: Boolean) {
        /* ignore */
    }

    override fun onSubTagsStatus(p0: Context?, p1: SubTagsStatus?) {
        /* ignore */
    }

    override fun onRegisterStatus(p0: Context?, p1: RegisterStatus?) {
        ThirdPushManager.setupOfflinePush(p1?.pushId ?: "")
    }

}
