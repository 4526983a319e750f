/*
 * Opens a comment list dialog for the tapped sale row's moments id.
 */
package com.telmemex.mutual.activity

import android.view.View
import com.telmemex.mutual.dialog.CommentListDialog

internal class SaleCommentClickListener(private val holder: MerchantActivity.SaleFragment.SaleAdapter.SaleViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The fragment must be attached, because context!! throws when the context is null.
        val dialog = CommentListDialog(holder.adapter.fragment.context!!, holder.item.momentsId)
        dialog.show()
    }
}
