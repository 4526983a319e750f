/*
 * Opens the report screen for the tapped sale row, sending its moments id as objectId and the type
 * "moments"; startActivity is called on the fragment.
 */
package com.telmemex.mutual.activity

import android.content.Intent
import android.view.View

internal class SaleReportClickListener(private val holder: MerchantActivity.SaleFragment.SaleAdapter.SaleViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        with(holder.adapter.fragment) {
            val i = Intent(holder.adapter.fragment.context, ReportActivity::class.java)
            i.putExtra("objectId", holder.item.momentsId)
            i.putExtra("type", "moments")
            startActivity(i)
        }
    }
}
