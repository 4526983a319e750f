/*
 * Toggles the like on a sale row. It sends a like or a delete-like request based on the item's
 * current flag. On success it flips the flag, changes the count by one and redraws the row; on
 * failure it shows the message as a toast.
 */
package com.telmemex.mutual.activity

import android.view.View
import com.telmemex.mutual.extention.toast

internal class SaleLikeClickListener(private val holder: MerchantActivity.SaleFragment.SaleAdapter.SaleViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!holder.item.isLike) {
            holder.item.like { success, json, msg ->
                if (success) {
                    with(holder.item) {
                        isLike = true
                        likeCount++
                    }
                    // The row is found with indexOf in the fragment's items when the reply
                    // arrives, so the position matches the list at that moment.
                    holder.adapter.notifyItemChanged(holder.adapter.fragment.items.indexOf(holder.item))
                } else {
                    toast(msg)
                }
            }
        } else {
            holder.item.deleteLike { success, json, msg ->
                if (success) {
                    with(holder.item) {
                        isLike = false
                        likeCount--
                    }
                    // This mirrors the like branch, lowering the count instead of raising it.
                    holder.adapter.notifyItemChanged(holder.adapter.fragment.items.indexOf(holder.item))
                } else {
                    toast(msg)
                }
            }
        }
    }
}
