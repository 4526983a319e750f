/*
 * Holds a certificate name and number. post sends them as cert_no and cert_name in a JSON body.
 * getCertInfo fetches a CertInfo. Both calls are enqueued asynchronously and return the Call for
 * cancellation.
 */
package com.telmemex.mutual.model

import com.google.gson.JsonObject
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.RetrofitCallback
import retrofit2.Call

class CertInfo(val certName: String, val certNo: String) {
    /**
     * Other classes can read status but can assign it only from inside this class.
     */
    var status = 0
        private set

    fun post(callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
        val call = Client.api.postCertInfo(JsonObject().apply {
            addProperty("cert_no", certNo)
            addProperty("cert_name", certName)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    companion object {
        fun getCertInfo(callback: (Boolean, CertInfo?, String) -> Unit): Call<*> {
            val call = Client.api.certifyInfo()
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }
}
