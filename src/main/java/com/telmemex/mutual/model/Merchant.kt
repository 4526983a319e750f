/*
 * Holds one merchant's shop record, sends requests about it through Client.api, and writes it into
 * an Android Parcel so it can move between components. The instance methods act on this record's
 * own businessId or fields, while the companion functions fetch pages of merchants and submit a
 * join application. Each request is enqueued through Retrofit with the caller's lambda wrapped in
 * RetrofitCallback, and the Call is returned so the caller can cancel it. writeToParcel and
 * CREATOR must keep the same field order, or every later field would be read into the wrong
 * property.
 */
package com.telmemex.mutual.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonObject
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.ListWrapper
import com.telmemex.mutual.rest.RetrofitCallback
import retrofit2.Call

/**
 * Every text field is a non-null String, and auditStatus is -1 when the caller does not pass a
 * value.
 */
class Merchant(
    var businessId: String,         // 商户id
    var userId: String,
    var name: String,               // 商铺名称
    var logo: String,               // 商铺图标
    var address: String,            // 商铺地址
    var longitude: String,          // 商铺经度
    var latitude: String,           // 商铺纬度
    var detailedAddress: String,    // 商铺详细地址信息
    val auditStatus: Int = -1,       // 认证状态
    var directorName: String,           // 商铺负责人姓名
    var directorMobile: String,         // 商铺负责人联系方式
    var startTime: String,
    var endTime: String,
    var operatingContents: String       // 营业项内容
) : Parcelable {

    /**
     * Requests the media list for this merchant by its businessId alone; no other field of the
     * record is sent.
     */
    fun loadEnv(callback: (result: Boolean, data: ListWrapper<MerchantEnv>?, message: String?) -> Unit): Call<*> {
        val call = Client.api.loadMerchantEnv(this.businessId)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    /**
     * Sends eleven of the fields under snake_case keys; businessId, userId and auditStatus are not
     * put into the request, so editing them here does not change what is sent.
     */
    fun update(callback: (result: Boolean, data: JsonObject?, message: String?) -> Unit): Call<*> {
        val request = JsonObject()
        request.addProperty("name", name)
        request.addProperty("logo", logo)
        request.addProperty("address", address)
        request.addProperty("longitude", longitude)
        request.addProperty("latitude", latitude)
        request.addProperty("director_name", directorName)
        request.addProperty("director_mobile", directorMobile)
        request.addProperty("detailed_address", detailedAddress)
        request.addProperty("start_time", startTime)
        request.addProperty("end_time", endTime)
        request.addProperty("operating_contents", operatingContents)

        val call = Client.api.editMerchant(request)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    override fun describeContents() = 0

    /**
     * Writes thirteen strings and one int. auditStatus is the ninth value and the only int, and
     * createFromParcel must read it in that same ninth position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(businessId)
            writeString(userId)
            writeString(name)
            writeString(logo)
            writeString(address)
            writeString(longitude)
            writeString(latitude)
            writeString(detailedAddress)
            writeInt(auditStatus)
            writeString(directorName)
            writeString(directorMobile)
            writeString(startTime)
            writeString(endTime)
            writeString(operatingContents)
        }
    }

    companion object {

        /**
         * All values go into the map as strings. For example, page 2, pageSize 20, typeId "5" with
         * the defaults gives {type_id=5, page=2, page_size=20}. A non-null name is added even when
         * it is empty, and is_top is added as "1" only when isTop is true.
         */
        fun load(
            page: Int,
            pageSize: Int,
            typeId: String,
            name: String? = null,
            isTop: Boolean = false,
            callback: (result: Boolean, data: ListWrapper<Merchant>?, message: String?) -> Unit
        ): Call<*> {
            val map = mutableMapOf("type_id" to typeId, "page" to page.toString(), "page_size" to pageSize.toString())
            name?.let {
                map["name"] = name
            }
            if (isTop) {
                map["is_top"] = "1"
            }
            val call = Client.api.loadMerchant(map)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        /**
         * The caller builds the whole request body; it is passed on unchanged.
         */
        fun applyJoin(jsonObject: JsonObject, callback: (result: Boolean, data: JsonObject?, message: String?) -> Unit): Call<*> {
            val call = Client.api.applyJoin(jsonObject)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Merchant> = object : Parcelable.Creator<Merchant> {
            // Each readString is forced non-null with !!, so a parcel that holds a null string at
            // any of these positions throws here.
            override fun createFromParcel(parcel: Parcel)
                    = Merchant(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )

            override fun newArray(size: Int): Array<Merchant?> {
                return arrayOfNulls(size)
            }

        }
    }
}
