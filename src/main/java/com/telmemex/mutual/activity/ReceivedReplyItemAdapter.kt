/*
 * Shows a list of comments in a RecyclerView, one row each with the author's avatar, nickname,
 * comment text and time. Each row's holder keeps the comment it last bound. Its click listeners,
 * attached once, read that comment when tapped. The reply button hands the comment to
 * onClickReply, and the avatar opens UserCenterActivity with the author's userId.
 */
package com.telmemex.mutual.activity

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.telmemex.mutual.R
import com.telmemex.mutual.model.Comment

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.extensions.LayoutContainer

class ReceivedReplyItemAdapter<T: Comment>(val activity: Activity, val items: List<T>) : RecyclerView.Adapter<ReceivedReplyItemAdapter<T>.ItemViewHolder>() {

    /**
     * Set by the owner of the adapter; while it is null, reply taps do nothing.
     */
    var onClickReply: ((T)->Unit)? = null

    inner class ItemViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * The listeners in init read this at click time, so after a view is recycled they act on
         * the newly bound comment; a tap before bindData would throw because it is lateinit.
         */
        lateinit var item: T

        init {
            containerView.findViewById<ImageButton>(R.id.replyButton).setOnClickListener {
                onClickReply?.invoke(item)
            }
            containerView.findViewById<CircleImageView>(R.id.avatarView).setOnClickListener {
                activity.startActivity(Intent(activity, UserCenterActivity::class.java).apply { putExtra("userId", item.userInfo.userId) })
            }
        }

        fun bindData(item: T) {
            this.item = item

            Glide.with(activity).load(item.userInfo.headImage)
                .centerCrop()
                .into(containerView.findViewById<CircleImageView>(R.id.avatarView))
            containerView.findViewById<TextView>(R.id.titleLabel).text = item.userInfo.nickName
            containerView.findViewById<TextView>(R.id.contentLabel).text = item.content
            containerView.findViewById<TextView>(R.id.timeLabel).text = item.createTime
        }
    }

    /**
     * Created once from the activity and reused for every row that is inflated.
     */
    private val inflater = LayoutInflater.from(activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
        // layout params.
        return ItemViewHolder(inflater.inflate(R.layout.item_receive_reply, parent, false))
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bindData(items[position])
    }
}
