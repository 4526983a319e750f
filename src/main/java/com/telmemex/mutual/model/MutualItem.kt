/*
 * Models one published moment and wraps the moment endpoints. Instance methods send this item's
 * momentsId to like, unlike, delete, mark it done, or set a top score. The companion functions
 * load a page through a query map or publish a new moment. Each request is enqueued asynchronously
 * with RetrofitCallback, and its Call is returned for cancellation. None of the methods updates
 * likeCount, isLike or any other local field, and equality depends only on momentsId.
 */
package com.telmemex.mutual.model

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.ListWrapper
import com.telmemex.mutual.rest.RetrofitCallback
import retrofit2.Call
import java.util.ArrayList
import java.util.Date

class MutualItem {

    var momentsId: String = ""
    //动态发布者信息
    var userInfo: User? = null
    var content: String = ""
    var image: ArrayList<MediaFile> = arrayListOf()
    var video: ArrayList<MediaFile> = arrayListOf()
    //权重
    var topScore: Double = 0.0
    var status: Int = 0
    var isTop: Int = 0
    var createTime: Date = Date()
    var likeCount: Int = 0
    var commentCount: Int = 0
    var isLike: Boolean = false

    /**
     * Only this class can assign the value because the setter is private. Everything else can only
     * read it.
     */
    var auditStatus: Int = 0
        private set
    val comment: List<MomentComment> = listOf()

    /**
     * Like, unlike, delete and done each send a body with just moments_id and differ only in the
     * endpoint they call.
     */
    fun like(callback: (isSuccess: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val parm = JsonObject()
        parm.addProperty("moments_id", momentsId)
        val call = Client.api.likeMoment(parm)
        call.enqueue(RetrofitCallback(callback))
        return call
    }


    fun deleteLike(callback: (isSuccess: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val parm = JsonObject()
        parm.addProperty("moments_id", momentsId)
        val call = Client.api.deleteLikeMoment(parm)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun delete(callback: (isSuccess: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val parm = JsonObject()
        parm.addProperty("moments_id", momentsId)
        val call = Client.api.deleteMutual(parm)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun done(callback: (isSuccess: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val parm = JsonObject()
        parm.addProperty("moments_id", momentsId)
        val call = Client.api.doneMutual(parm)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    /**
     * Sends the score as a JSON number under top_score alongside moments_id. The local topScore
     * field is left as it was.
     */
    fun stickTop(score: Int, callback: (isSuccess: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val parm = JsonObject()
        parm.addProperty("moments_id", momentsId)
        parm.addProperty("top_score", score)
        val call = Client.api.topScore(parm)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    /**
     * Two items with the same momentsId are equal whatever their other fields hold, and hashCode
     * follows the same key.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MutualItem
        if (momentsId != other.momentsId) return false
        return true
    }

    override fun hashCode(): Int = momentsId.hashCode()

    companion object {
        fun load(queryMap: Map<String, String>, callback: (isSuccess: Boolean, data: ListWrapper<MutualItem>?, msg: String) -> Unit): Call<*> {
            val call = Client.api.loadMutualItem(queryMap)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        // The type starts as "text" and later checks overwrite it. For example, two images with no
        // video give "image", while images plus a video give "video" and send both arrays. Null
        // and empty arrays are treated alike and left out.
        fun post(type: MomentType, content: String, image: JsonArray?, video: JsonArray?, isActivity: Boolean = false, callback: (isSuccess: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
            val parameter = JsonObject()
            parameter.addProperty("type", "text")
            parameter.addProperty("moments_type_id", type.momentsTypeId)
            parameter.addProperty("content", content)
            if (image != null && image.size() > 0) {
                parameter.addProperty("type", "image")
                parameter.add("image", image)
            }
            if (video != null && video.size() > 0) {
                parameter.addProperty("type", "video")
                parameter.add("video", video)
            }
            // is_business is sent as the string "1" only for activities. Otherwise the key is
            // absent.
            if(isActivity)
                parameter.addProperty("is_business", "1")
            val call = Client.api.postMoment(parameter)
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }
}
