/*
 * Toggles the like on a goods item: liked goods get a delete-like request and the rest get a like
 * request, each paired with the matching reply callback.
 */
package com.telmemex.mutual.activity

import com.telmemex.mutual.model.Goods

internal class ActivityLikeClickHandler(val fragment: MerchantActivity.ActivityFragment) : ((Goods) -> Unit) {
    override fun invoke(goods: Goods) {
        if (goods.isLike) {
            val call = goods.deleteLike(ActivityDeleteLikeCallback(this, goods))
            // The returned call is kept in the fragment's call collection.
            fragment.call.add(call)
        } else {
            val call = goods.like(ActivityLikeCallback(this, goods))
            fragment.call.add(call)
        }
    }
}
