/*
 * Banner item that BannerView displays through imageUrl. load starts an asynchronous request for
 * one group's banners and returns the Call so it can be cancelled. The result reaches the callback
 * through RetrofitCallback.
 */
package com.telmemex.mutual.model

import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.RetrofitCallback
import com.telmemex.mutual.view.BannerView
import retrofit2.Call

class Banner(val imageUrl: String, val jumpUrl: String) : BannerView.Item {
    override fun imageUrl(): String {
        return imageUrl
    }

    companion object {
        fun load(group: String, callback: (Boolean, List<Banner>?, String) -> Unit): Call<*> {
            val call = Client.api.getBanner(group)
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }
}
