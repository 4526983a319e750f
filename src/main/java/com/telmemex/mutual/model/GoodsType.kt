/*
 * A goods category with a name, a sort value and an id, sent between Android components as a
 * Parcelable. The companion fetches every category from the server.
 */
package com.telmemex.mutual.model

import android.os.Parcel
import android.os.Parcelable
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.ListWrapper
import com.telmemex.mutual.rest.RetrofitCallback

class GoodsType(val name: String, val sort: Int, val goodAdvicePressTypeId: String) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here is the contract: createFromParcel must read name, sort and id back in
     * exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(sort)
        parcel.writeString(goodAdvicePressTypeId)
    }

    class Creator : Parcelable.Creator<GoodsType> {
        override fun createFromParcel(parcel: Parcel): GoodsType {
            // Each !! throws if a string read from the parcel is null.
            return GoodsType(parcel.readString()!!, parcel.readInt(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<GoodsType?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()

        fun getType(
            callback: (success: Boolean, result: ListWrapper<GoodsType>?, message: String) -> Unit
        ): retrofit2.Call<*> {
            return Client.api.goodsType().also {
                it.enqueue(RetrofitCallback(callback))
            }
        }
    }
}
