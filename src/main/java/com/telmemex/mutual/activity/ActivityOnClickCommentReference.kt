/*
 * Wraps an activity adapter so its comment-click callback can be changed through this object; the
 * property keeps no copy of its own.
 */
package com.telmemex.mutual.activity

import com.telmemex.mutual.model.Goods

// Reads and writes the adapter's onClickComment callback.
internal class ActivityOnClickCommentReference(private val adapter: MerchantActivity.ActivityFragment.ActivityAdapter) {
    var onClickComment: ((Goods) -> Unit)?
        get() = adapter.onClickComment
        set(value) {
            // Setting null makes comment clicks do nothing, because the click listener checks for
            // null first.
            adapter.onClickComment = value
        }
}
