/*
 * Binds AvatarNameItem rows into item_avatar_name views. onCreateViewHolder inflates a row whose
 * holder sets up the action button once, and onBindViewHolder only stores the item and fills in
 * the avatar, nickname and introduction. Both click handlers read the holder's current item, so a
 * recycled row acts on the item it was last bound to.
 */
package com.telmemex.mutual.activity

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.telmemex.mutual.R
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Rows of avatar and name; a row opens that user's center. The action button shows actionText
 * unless hideAction, and its taps go to onClickAction.
 */
class AvatarAndNameItemAdapter(val activity: Activity, val items: MutableList<AvatarNameItem>, val hideAction: Boolean, val actionText: String) :
    RecyclerView.Adapter<AvatarAndNameItemAdapter.ViewHolder>() {

    /**
     * The screen sets this after construction; while it is null, action taps do nothing.
     */
    var onClickAction: ((AvatarNameItem) -> Unit)? = null

    private val inflater = LayoutInflater.from(activity)

    inner class ViewHolder(val containerView: View) : RecyclerView.ViewHolder(containerView) {
        // Set in bindData, so the click handlers find it filled once the row has been bound and
        // shown.
        lateinit var item: AvatarNameItem

        private val avatarView: CircleImageView
            get() = containerView.findViewById<CircleImageView>(R.id.avatarView)

        private val nickNameLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.nickNameLabel)

        private val introductionLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.introductionLabel)

        private val actionButton: Button
            get() = containerView.findViewById<Button>(R.id.actionButton)

        init {
            containerView.setOnClickListener {
                activity.startActivity(Intent(activity, UserCenterActivity::class.java).putExtra("userId", item.userId))
            }
            // Visibility and label are the same for every row, so they are set once per holder
            // rather than on each bind.
            actionButton.visibility = if (hideAction) View.GONE else View.VISIBLE
            actionButton.text = actionText
            actionButton.setOnClickListener { onClickAction?.invoke(item) }
        }

        fun bindData(item: AvatarNameItem) {
            this.item = item
            Glide.with(activity).load(item.headImage).into(avatarView)
            nickNameLabel.text = item.nickName
            introductionLabel.text = item.introduction
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(inflater.inflate(R.layout.item_avatar_name, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bindData(items[position])

    /**
     * Drops the row of item, looked up again since the list may have changed meanwhile.
     */
    fun remove(item: AvatarNameItem) {
        // AvatarNameItem has no equals of its own, so indexOf matches this very object, not
        // another item with the same userId.
        val index = items.indexOf(item)
        if (index < 0) return
        items.removeAt(index)
        notifyItemRemoved(index)
    }
}
