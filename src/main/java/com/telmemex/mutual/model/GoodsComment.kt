/*
 * Describes a comment on a good-advice-press item and sends the requests that list or post such
 * comments. The two companion functions each build a Retrofit call, queue it at once with the
 * given callback wrapped in a RetrofitCallback, and return the call so the caller can cancel it.
 */
package com.telmemex.mutual.model

import com.google.gson.JsonObject
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.ListWrapper
import com.telmemex.mutual.rest.RetrofitCallback

class GoodsComment(
    val commentId: String,
    val goodAdvicePressId: String,
    override val content: String,
    override val userInfo: User,
    override val createTime: String,
    val likeCount: Int,
    val isLike: Boolean,
    val commentCount: Int

) : Comment() {

    /**
     * Exposes commentId through the id property that the Comment base class requires.
     */
    override val id: String
        get() = commentId

    companion object {
        fun load(
            queryMap: Map<String, String>,
            callback: (success: Boolean, result: ListWrapper<GoodsComment>?, message: String) -> Unit
        ): retrofit2.Call<*> {
            // The query map is passed through unchanged, so paging and filter keys come from the
            // caller.
            return Client.api.loadGoodsComment(queryMap).also { it.enqueue(RetrofitCallback(callback)) }
        }

        fun post(
            goodsId: String,
            content: String,
            commentId: String? = null,
            callback: (success: Boolean, result: JsonObject?, message: String) -> Unit
        ): retrofit2.Call<*> {
            return Client.api.postGoodsComment(JsonObject().apply {
                addProperty("good_advice_press_id", goodsId)
                addProperty("content", content)
                // The comment_id key appears in the body only when a commentId is given; with null
                // the body holds just the item id and content.
                if (commentId != null)
                    addProperty("comment_id", commentId)
            }).also {
                it.enqueue(RetrofitCallback(callback))
            }
        }
    }
}
