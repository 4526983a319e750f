/*
 * Sends a click on an activity row to the adapter's onClickItem callback with the holder's goods,
 * and does nothing while that callback is unset.
 */
package com.telmemex.mutual.activity

import android.view.View

internal class ActivityItemClickListener(private val holder: MerchantActivity.ActivityFragment.ActivityAdapter.ViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (holder.adapter.onClickItem != null) {
            holder.adapter.onClickItem?.invoke(holder.goods)
        }
    }
}
