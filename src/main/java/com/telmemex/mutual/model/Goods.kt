/*
 * Model of one goods post with its author, text, cover, score, counts and audit status. like,
 * deleteLike and delete each send a JSON body holding only good_advice_press_id. The companion's
 * load and unlike work the same way. Every request is enqueued through RetrofitCallback, and the
 * method returns the Call so the caller can cancel it.
 */
package com.telmemex.mutual.model

import com.google.gson.JsonObject
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.ListWrapper
import com.telmemex.mutual.rest.RetrofitCallback
import java.util.Date
import retrofit2.Call

/**
 * Every property is mutable. Changing goodAdvicePressId while the object sits in a hash-based
 * collection breaks lookups, because equality and hashing use that value.
 */
class Goods(var goodAdvicePressId: String, var userInfo: User, var title: String, var cover: String, var abstract: String,
            var content: String, var topScore: Int, var isTop: Boolean, var createTime: Date?, var likeCount: Int,
            var commentCount: Int, var isLike: Boolean, var auditStatus: Int) {
    fun like(callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
        val call = Client.api.likeGoods(JsonObject().apply { addProperty("good_advice_press_id", goodAdvicePressId) })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun deleteLike(callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
        val call = Client.api.deleteLikeGoods(JsonObject().apply {
            addProperty("good_advice_press_id", goodAdvicePressId)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun delete(callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
        val call = Client.api.deleteGoods(JsonObject().apply {
            addProperty("good_advice_press_id", goodAdvicePressId)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass means an instance of a subclass never equals a plain Goods.
        if (javaClass != other?.javaClass) return false

        val goods = other as Goods

        // Only the ID counts, so two copies with different like counts are equal, and list indexOf
        // or remove finds the stale copy.
        return (goodAdvicePressId == goods.goodAdvicePressId)
    }

    companion object {
        /**
         * The query map is passed unchanged to loadGoods, and the results come back inside a
         * ListWrapper.
         */
        fun load(query: Map<String, String>, callback: (Boolean, ListWrapper<Goods>?, String) -> Unit): Call<*> {
            val call = Client.api.loadGoods(query)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        /**
         * Takes a bare ID, so it can run without a Goods instance.
         */
        fun unlike(goodsId: String, callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
            val call = Client.api.unlikeGoods(JsonObject().apply {
                addProperty("good_advice_press_id", goodsId)
            })
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }

    /**
     * Hashes the same single field that equals compares, so equal objects always share a hash.
     */
    override fun hashCode(): Int {
        return goodAdvicePressId.hashCode()
    }

}
