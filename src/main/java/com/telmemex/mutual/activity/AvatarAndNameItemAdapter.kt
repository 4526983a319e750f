package com.telmemex.mutual.activity

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

// PLACEHOLDER: replaced by the real class.
class AvatarAndNameItemAdapter(val activity: Activity, val items: MutableList<AvatarNameItem>, val hideAction: Boolean, val actionText: String) :
    RecyclerView.Adapter<AvatarAndNameItemAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = TODO()
    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = TODO()
}
