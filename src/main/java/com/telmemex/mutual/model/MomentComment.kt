/*
 * Represents one comment on a moment, along with its nested replies, and wraps the comment
 * endpoints. Instance methods act on this comment by sending its momentsCommentId, and the
 * companion functions load pages of comments or post a new one. Each method builds the request,
 * enqueues it asynchronously on Client.api, passes the outcome to the caller's callback through
 * RetrofitCallback, and returns the Call so the caller can cancel it. No method changes any local
 * field, so the caller must update likeCount and isLike.
 */
package com.telmemex.mutual.model

import com.google.gson.JsonObject
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.ListWrapper
import com.telmemex.mutual.rest.RetrofitCallback
import retrofit2.Call

/**
 * The comment list holds the child comments already delivered with this one, and commentCount is
 * the server's total, which may be larger. moreChildComment fetches the rest.
 */
class MomentComment(
        val momentsCommentId : String,
        val momentsId : String,
        override val content: String,
        override val userInfo: User,
        override val createTime : String,
        var likeCount : Int,
        var isLike : Boolean,
        val commentCount : Int,
        val comment: MutableList<MomentComment>
        ) : Comment() {

    /**
     * Serves the inherited id from momentsCommentId, so Comment-level code and equals share the
     * same identity.
     */
    override val id: String
        get() = momentsCommentId

    /**
     * Sends only moments_comment_id. Like and unlike send the same body and differ only in the
     * endpoint called.
     */
    fun like(callback: (isSuccess: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val parm = JsonObject()
        parm.addProperty("moments_comment_id", momentsCommentId)
        val call = Client.api.postCommentLike(parm)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun deleteLike(callback: (isSuccess: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val parm = JsonObject()
        parm.addProperty("moments_comment_id", momentsCommentId)
        val call = Client.api.deleteCommentLike(parm)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun delete(callback: (isSuccess: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val parm = JsonObject()
        parm.addProperty("moments_comment_id", momentsCommentId)
        val call = Client.api.deleteMomentsComment(parm)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    /**
     * Pages through the replies under this comment by sending both the parent momentsId and this
     * momentsCommentId. Numbers go as strings, so page 2 with size 10 sends page="2" and
     * page_size="10".
     */
    fun moreChildComment(page: Int, pageSize: Int, callback: (isSuccess: Boolean, data: ListWrapper<MomentComment>?, msg: String) -> Unit): Call<*> {
        val parm = mapOf(Pair("page", "$page"), Pair("page_size", "$pageSize"),
                Pair("moments_id", momentsId), Pair("moments_comment_id", momentsCommentId))
        val call = Client.api.loadComments(parm)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    /**
     * Equality depends only on momentsCommentId, so a freshly loaded copy with different counts
     * still equals the old instance in lists and sets. hashCode matches this rule.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MomentComment
        if (momentsCommentId != other.momentsCommentId) return false
        return true
    }

    override fun hashCode(): Int = this.momentsCommentId.hashCode()

    companion object {
        // A null momentsId is sent as an empty string instead of being left out, and isShowLike
        // becomes "1" or "0". The momentsId parameter defaults to null, and both isShowLike and
        // pageSize have defaults, so only page and callback are required.
        fun load(momentsId: String? = null, isShowLike: Boolean = true, page: Int, pageSize: Int = 10, callback: (isSuccess: Boolean, data: ListWrapper<MomentComment>?, msg: String) -> Unit): Call<*>{
            val parm = mapOf(Pair("page", "$page"), Pair("page_size", "$pageSize"),
                    Pair("moments_id", momentsId ?: ""),
                    Pair("is_show_like", (if (isShowLike) 1 else 0).toString()))
            val call = Client.api.loadComments(parm)
            call.enqueue(RetrofitCallback(callback))
            return call
        }
        // Passes the caller's map through unchanged, for queries the other overload can't express.
        fun load(queryMap: Map<String, String>,  callback: (isSuccess: Boolean, data: ListWrapper<MomentComment>?, msg: String) -> Unit): Call<*>{
            val call = Client.api.loadComments(queryMap)
            call.enqueue(RetrofitCallback(callback))
            return call
        }
        fun post(momentsId: String, content: String, commentId: String? = null, callback: (isSuccess: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
            val parm = JsonObject()
            parm.addProperty("moments_id", momentsId)
            parm.addProperty("content", content)
            // moments_comment_id is added only for a non-null commentId, so a top-level comment
            // sends just moments_id and content.
            if(commentId != null)
                parm.addProperty("moments_comment_id", commentId)
            val call = Client.api.postComment(parm)
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }
}
