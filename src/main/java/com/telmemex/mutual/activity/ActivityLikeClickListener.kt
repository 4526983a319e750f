/*
 * Sends a click on a like button to the adapter's onClickLike callback with the holder's goods,
 * and does nothing while that callback is unset.
 */
package com.telmemex.mutual.activity

import android.view.View

internal class ActivityLikeClickListener(private val holder: MerchantActivity.ActivityFragment.ActivityAdapter.ViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (holder.adapter.onClickLike != null) {
            holder.adapter.onClickLike?.invoke(holder.goods)
        }
    }
}
