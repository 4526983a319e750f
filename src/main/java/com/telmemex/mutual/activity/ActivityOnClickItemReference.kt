/*
 * Wraps an activity adapter so its item-click callback can be changed through this object; the
 * property keeps no copy of its own.
 */
package com.telmemex.mutual.activity

import com.telmemex.mutual.model.Goods

// Reads and writes the adapter's onClickItem callback.
internal class ActivityOnClickItemReference(private val adapter: MerchantActivity.ActivityFragment.ActivityAdapter) {
    var onClickItem: ((Goods) -> Unit)?
        get() = adapter.onClickItem
        set(value) {
            // Setting null makes row clicks do nothing, because the click listener checks for null
            // first.
            adapter.onClickItem = value
        }
}
