/*
 * Wraps an activity adapter so its like-click callback can be changed through this object; the
 * property keeps no copy of its own.
 */
package com.telmemex.mutual.activity

import com.telmemex.mutual.model.Goods

// Reads and writes the adapter's onClickLike callback.
internal class ActivityOnClickLikeReference(private val adapter: MerchantActivity.ActivityFragment.ActivityAdapter) {
    var onClickLike: ((Goods) -> Unit)?
        get() = adapter.onClickLike
        set(value) {
            // Setting null makes like clicks do nothing, because the click listener checks for
            // null first.
            adapter.onClickLike = value
        }
}
