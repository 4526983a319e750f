package com.telmemex.mutual.fragment

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

/**
 * Log tag, private to this file, so other files cannot use it.
 */
private const val TAG = "MessageFragment"

// PLACEHOLDER: replaced by the real screen.
class MessageFragment : Fragment() {
    inner class MessageAdapter : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {
        val fragment = this@MessageFragment

        inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
            val adapter = this@MessageAdapter
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = TODO()
        override fun getItemCount() = 0
        override fun onBindViewHolder(holder: ViewHolder, position: Int) = TODO()
    }
}
