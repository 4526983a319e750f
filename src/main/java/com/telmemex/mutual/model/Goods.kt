package com.telmemex.mutual.model

import com.google.gson.JsonObject
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.ListWrapper
import com.telmemex.mutual.rest.Result
import com.telmemex.mutual.rest.RetrofitCallback
import java.util.Date
import retrofit2.Call

class Goods(var goodAdvicePressId: String, var userInfo: User, var title: String, var cover: String, var abstract: String,
            var content: String, var topScore: Int, var isTop: Boolean, var createTime: Date?, var likeCount: Int,
            var commentCount: Int, var isLike: Boolean, var auditStatus: Int) {
    fun like(callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
        val likeGoods: Call<Result<JsonObject>> =
            Client.api.likeGoods(JsonObject().apply { addProperty("good_advice_press_id", goodAdvicePressId) })
        likeGoods.enqueue(RetrofitCallback(callback))
        return likeGoods
    }

    fun deleteLike(callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
        val deleteLikeGoods = Client.api.deleteLikeGoods(JsonObject().apply {
            addProperty("good_advice_press_id", goodAdvicePressId)
        })
        deleteLikeGoods.enqueue(RetrofitCallback(callback))
        return deleteLikeGoods
    }

    fun delete(callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
        val deleteGoods = Client.api.deleteGoods(JsonObject().apply {
            addProperty("good_advice_press_id", goodAdvicePressId)
        })
        deleteGoods.enqueue(RetrofitCallback(callback))
        return deleteGoods
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        val goods = other as Goods

        return (goodAdvicePressId == goods.goodAdvicePressId)
    }

    companion object {
        fun load(query: Map<String, String>, callback: (Boolean, ListWrapper<Goods>?, String) -> Unit): Call<*> {
            val loadGoodAdvicePress = Client.api.loadGoods(query)
            loadGoodAdvicePress.enqueue(RetrofitCallback(callback))
            return loadGoodAdvicePress
        }

        fun unlike(goodsId: String, callback: (Boolean, JsonObject?, String) -> Unit): Call<*> {
            val unlikeGoods: Call<Result<JsonObject>> = Client.api.unlikeGoods(JsonObject().apply {
                addProperty("good_advice_press_id", goodsId)
            })
            unlikeGoods.enqueue(RetrofitCallback(callback))
            return unlikeGoods
        }
    }

    override fun hashCode(): Int {
        return goodAdvicePressId.hashCode()
    }

}
