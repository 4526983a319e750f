package com.telmemex.mutual.tim

import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.Result
import com.telmemex.mutual.rest.RetrofitCallback
import retrofit2.Call

class IMConfig(val sdkAppId: Int, val identifier: String, val userSig: String) {

    companion object {

        /**
         * Runs asynchronously; the returned Call lets the caller cancel it, and config may be null
         * on failure.
         */
        fun loadConfig(callback: (isSuccess: Boolean, config: IMConfig?, msg: String) -> Unit): Call<*> {
            val call = Client.api.loadIMConfig()
            call.enqueue(RetrofitCallback(callback))

            return call
        }
    }
}
