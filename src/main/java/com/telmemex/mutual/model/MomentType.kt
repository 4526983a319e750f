/*
 * Describes one moment category by name, sort order, momentsTypeId and tips, and is Serializable.
 * getAll asynchronously fetches the full list through RetrofitCallback and returns the Call so the
 * caller can cancel it.
 */
package com.telmemex.mutual.model

import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.ListWrapper
import com.telmemex.mutual.rest.RetrofitCallback
import java.io.Serializable
import retrofit2.Call

class MomentType : Serializable {
    var name: String = ""
    var sort: Int = 1
    var momentsTypeId: String = ""
    var tips: String = ""

    companion object {
        fun getAll(callback: (isSuccess: Boolean, data: ListWrapper<MomentType>?, msg: String) -> Unit): Call<*> {
            val call = Client.api.momentType()
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }
}
