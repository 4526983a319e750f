/*
 * Holds the app-wide start-up settings from the server, kept as one shared instance in the
 * companion and cached as JSON in App.sf under the key "initialize". getSelf restores the cache on
 * first access, and setSelf writes or clears it. refreshInitialInfo fetches fresh info, stores it
 * through setSelf, and then sends a local broadcast with the action from getACTION. Code that
 * needs current values should read getSelf and can register for that broadcast to learn when it
 * changes.
 */
package com.telmemex.mutual.model

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telmemex.mutual.App
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.RetrofitCallback

class InitialInfo(
    val appName: String,
    val businessPromotionMomentsTypeId: String,
    val enum: Enum,
    val htmlUrl: HtmlURL,
    val customerService: List<CustomerService>,
    val version: Version,
    val ossOption: OssOption
) {

    inner class Enum(
        val auditStatus: JsonObject,
        val sex: JsonObject
    ) {
    }

    inner class HtmlURL(
        val goodAdvicePress: String,
        val activity: String
    ) {
    }

    inner class CustomerService(
        val id: String,
        val customerServiceName: String,
        val customerServiceHeadImage: String
    ) {
    }

    inner class Version(
        val androidVersion: String,
        val androidBuildNumber: Int,
        val androidDescription: String,
        val androidDownloadUrl: String
    )

    data class OssOption(
        val domain: String,
        val appId: String,
        val appSecret: String,
        val project: String
    )

    companion object {
        private var self: InitialInfo? = null
        private var ACTION = "initialize-info-ready"

        fun getACTION(): String {
            return ACTION
        }

        fun getSelf(): InitialInfo? {
            // Restore the cached info from shared preferences on first access
            if (self == null) {
                // If nothing is cached, self stays null and the next call checks the preferences
                // again.
                val json = App.sf.getString("initialize", null)
                if (json != null)
                    self = Gson().fromJson(json, InitialInfo::class.java)
            }
            return self
        }

        /**
         * Passing null clears the in-memory value and deletes the "initialize" key; apply() saves
         * the change in the background.
         */
        fun setSelf(info: InitialInfo?) {
            self = info
            if (self != null)
                App.sf.edit().putString("initialize", Gson().toJson(self!!)).apply()
            else
                App.sf.edit().remove("initialize").apply()
        }

        fun refreshInitialInfo() {
            Client.api.initialInfo().enqueue(RetrofitCallback { success, info, msg ->
                if (success) {
                    setSelf(info)
                    // The broadcast goes out only after setSelf, so receivers that call getSelf
                    // already see the new info.
                    LocalBroadcastManager.getInstance(App.context).sendBroadcast(Intent(ACTION))
                } else
                    Log.e("Initial failed", msg)
            })
        }
    }
}
