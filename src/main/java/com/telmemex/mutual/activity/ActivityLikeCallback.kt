/*
 * Handles the reply to a like request. On success it sets the goods' like flag, raises its count
 * by one and redraws its row. On failure it shows the message as a toast.
 */
package com.telmemex.mutual.activity

import com.google.gson.JsonObject
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.Goods

internal class ActivityLikeCallback(private val handler: ActivityLikeClickHandler, private val goods: Goods) : ((Boolean, JsonObject?, String) -> Unit) {
    override fun invoke(success: Boolean, json: JsonObject?, msg: String) {
        if (success) {
            goods.isLike = true
            goods.likeCount++
            val index = handler.fragment.items.indexOf(goods)
            handler.fragment.activityAdapter.notifyItemChanged(index)
        } else {
            toast(msg)
        }
    }
}
