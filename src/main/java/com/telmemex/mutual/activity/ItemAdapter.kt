package com.telmemex.mutual.activity

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.telmemex.mutual.R
import com.telmemex.mutual.fragment.MutualAdapter
import com.telmemex.mutual.fragment.MutualViewHolder
import com.telmemex.mutual.model.InitialInfo
import com.telmemex.mutual.model.MutualItem

/**
 * Adds delete and options actions to the rows of MutualAdapter, with each row shown through
 * ItemViewHolder.
 */
class ItemAdapter(activity: Activity, items: MutableList<MutualItem>) : MutualAdapter(activity, items) {
    /**
     * This is null by default, so tapping the options icon does nothing until a caller assigns a
     * handler.
     */
    var onClickOptions: ((MutualItem) -> Unit)? = null
    /**
     * As with onClickOptions, a null handler makes a tap on the delete label do nothing.
     */
    var onClickDelete: ((MutualItem) -> Unit)? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MutualViewHolder {
        // Passing parent with false takes layout params from the parent but leaves attaching the
        // view to the caller.
        return ItemViewHolder(activity, inflater.inflate(R.layout.item_mutual, parent, false))
    }

    inner class ItemViewHolder(activity: Activity, containerView: View) : MutualViewHolder(activity, containerView) {
        override fun bindData(item: MutualItem) {
            // The base class binds the shared fields first; here only the audit status label is
            // set.
            super.bindData(item)
            when {
                // A status of 1 shows the finished text whatever auditStatus is; any other status,
                // such as 0, falls back to the audit-status lookup.
                item.status == 1 -> {
                    containerView.findViewById<TextView>(R.id.auditStatusLabel).text = activity.getString(R.string.mutual_finish)
                }
                else -> {
                    // This is null if InitialInfo.getSelf() or its enum is not loaded, or auditStatus
                    // has no entry under its string form; the label then shows no text.
                    containerView.findViewById<TextView>(R.id.auditStatusLabel).text =
                        InitialInfo.getSelf()?.enum?.auditStatus?.get(item.auditStatus.toString())?.asString
                }
            }
        }

        /**
         * This runs once for each created holder, so the listeners and visibility set here persist
         * across rebinds; bindData changes only the label text.
         */
        init {
            val drawable = activity.resources.getDrawable(R.drawable.ic_delete_gray_24dp, activity.theme)
            // setCompoundDrawablesRelative draws with the bounds already on the drawable, so they
            // must be set before the call.
            drawable.setBounds(0, 0, size, size)
            // The relative start slot puts the icon before the text, which is on the left in
            // left-to-right layouts.
            containerView.findViewById<TextView>(R.id.reportLabel).setCompoundDrawablesRelative(drawable, null, null, null)
            containerView.findViewById<TextView>(R.id.auditStatusLabel).visibility = View.VISIBLE
            containerView.findViewById<ImageView>(R.id.optionsView).visibility = View.VISIBLE
            containerView.findViewById<ImageView>(R.id.optionsView).setOnClickListener {
                // item is read at tap time, not captured here, so the callback receives whatever
                // item the holder holds when tapped.
                onClickOptions?.invoke(item)
            }
            containerView.findViewById<TextView>(R.id.reportLabel).visibility = View.VISIBLE
            containerView.findViewById<TextView>(R.id.reportLabel).text = activity.getString(R.string.action_delete)
            containerView.findViewById<TextView>(R.id.reportLabel).setOnClickListener {
                onClickDelete?.invoke(item)
            }
        }
    }
}
