package com.telmemex.mutual.rest

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetrofitCallback<T>(
    private val clientCallback: (Boolean, T?, String) -> Unit
) : Callback<Result<T>> {

    override fun onFailure(call: Call<Result<T>>, t: Throwable) {
        // Cancelled calls report nothing to the client callback.
        if (call.isCanceled) return

        val message = t.localizedMessage ?: ""
        clientCallback(false, null, message)
    }

    override fun onResponse(call: Call<Result<T>>, response: Response<Result<T>>) {
        if (call.isCanceled) return

        if (response.isSuccessful) {
            // Success needs both the body and its data; without either the answer is a failure,
            // with the body's message if there is one.
            val body = response.body()
            if (body?.data != null) {
                clientCallback(true, body.data, body.message)
            } else {
                clientCallback(false, null, body?.message ?: response.message())
            }
        } else {
            response.errorBody()?.string()?.let {
                try {
                    // The error body is read only for its message; malformed JSON reports the
                    // parser's message instead, and an empty body the HTTP status message.
                    val result = Gson().fromJson(it, Result::class.java)
                    clientCallback(false, null, result?.message ?: response.message())
                } catch (e: JsonSyntaxException) {
                    clientCallback(false, null, e.localizedMessage)
                }
            } ?: clientCallback(false, null, response.message())
        }
    }
}
