/*
 * Describes one image or video of a merchant's environment for BannerView, and the companion
 * uploads new items. isVideo is true only when type is exactly "video"; any other value is treated
 * as an image.
 */
package com.telmemex.mutual.model

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.RetrofitCallback
import com.telmemex.mutual.view.BannerView
import retrofit2.Call

class MerchantEnv(
    val businessEnvId: String,
    val imageUrl: String,
    val videoUrl: String,
    val type: String
) : BannerView.Item {

    override fun imageUrl() = this.imageUrl

    override fun videoUrl() = this.videoUrl

    override fun isVideo() = "video" == this.type

    companion object {

        /**
         * Each URL becomes its own object under "envs". For example, ["a","b"] sends
         * {"envs":[{"url":"a"},{"url":"b"}]}, and an empty list sends an empty array.
         */
        fun add(list: List<String>, callback: (result: Boolean, data: JsonObject?, message: String?) -> Unit): Call<*> {
            val request = JsonObject()
            val envs = JsonArray()
            list.forEach {
                val item = JsonObject()
                item.addProperty("url", it)
                envs.add(item)
            }
            request.add("envs", envs)

            val call = Client.api.addMerchantEnv(request)
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }
}
