/*
 * Holds the user's five notification switches and syncs them with the server. get fetches the
 * stored settings asynchronously. update sends the current field values, so callers change the
 * fields first and then call update.
 */
package com.telmemex.mutual.model

import com.google.gson.JsonObject
import com.telmemex.mutual.extention.toBackendStr
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.RetrofitCallback
import retrofit2.Call

class NotificationSettings(
        var fans: Boolean,
        var comment: Boolean,
        var audit: Boolean,
        //系统通知
        var systemMessage: Boolean,
        var message: Boolean) {

    companion object {
        fun get(callback: (Boolean, NotificationSettings?, String) -> Unit): Call<*> {
            val call = Client.api.getNotificationSettings()
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }
    /**
     * Sends all five flags on every call, each converted with toBackendStr, so switches the caller
     * didn't change are sent again as they are.
     */
    fun update(callback: (Boolean, JsonObject?, String) -> Unit): Call<*>{
        val parm = JsonObject()
        parm.addProperty("fans", fans.toBackendStr())
        parm.addProperty("comment", comment.toBackendStr())
        parm.addProperty("audit", audit.toBackendStr())
        parm.addProperty("system_message", systemMessage.toBackendStr())
        parm.addProperty("message", message.toBackendStr())
        val call = Client.api.changeNotificationSettings(parm)
        call.enqueue(RetrofitCallback(callback))
        return call
    }
}
