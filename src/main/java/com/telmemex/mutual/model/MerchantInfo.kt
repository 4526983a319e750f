/*
 * Bundles a Merchant with its environment media and a default image, as returned by getInfo, and
 * makes the bundle parcelable. writeToParcel nests Merchant's own parcel layout, then writes a
 * count, each Env in turn, and last the default image. CREATOR reads the values back in exactly
 * that order.
 */
package com.telmemex.mutual.model

import android.os.Parcel
import android.os.Parcelable
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.RetrofitCallback
import com.telmemex.mutual.view.BannerView
import retrofit2.Call

class MerchantInfo(
    val business: Merchant,
    val env: List<Env>,
    val defaultBusinessEnvImage: String
) : Parcelable {

    /**
     * Of the BannerView.Item methods, this class overrides only imageUrl; videoUrl is written into
     * the parcel but is not returned through that interface here.
     */
    class Env(
        val type: String,
        val imageUrl: String,
        val videoUrl: String
    ) : BannerView.Item, Parcelable {

        override fun imageUrl() = this.imageUrl

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(type)
            dest.writeString(imageUrl)
            dest.writeString(videoUrl)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Env> = object : Parcelable.Creator<Env> {

                override fun createFromParcel(parcel: Parcel) : Env {
                    return Env(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
                }

                override fun newArray(size: Int): Array<Env?> {
                    return arrayOfNulls(size)
                }

            }
        }
    }

    override fun describeContents() = 0

    /**
     * The list size is written before the items so that createFromParcel knows how many Env
     * records to read before it reaches the default image string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        business.writeToParcel(dest, 0)
        dest.writeInt(env.size)
        env.forEach { it.writeToParcel(dest, 0) }
        dest.writeString(defaultBusinessEnvImage)
    }

    companion object {

        fun getInfo(businessId: String, callback: (result: Boolean, data: MerchantInfo?, message: String?) -> Unit): Call<*> {
            val call = Client.api.getMerchantInfo(businessId)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        @JvmField
        val CREATOR: Parcelable.Creator<MerchantInfo> = object : Parcelable.Creator<MerchantInfo> {
            override fun createFromParcel(parcel: Parcel): MerchantInfo {
                val business = Merchant.CREATOR.createFromParcel(parcel)
                val envs = mutableListOf<Env>()
                // The range 1..n runs n times and is empty when the count is 0. For example, a
                // count of 3 reads three Env records, for i = 1, 2 and 3.
                for (i in 1..parcel.readInt()) {
                    envs.add(Env.CREATOR.createFromParcel(parcel))
                }
                // The default image is read last because writeToParcel writes it after all the Env
                // records.
                return MerchantInfo(business, envs, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<MerchantInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
