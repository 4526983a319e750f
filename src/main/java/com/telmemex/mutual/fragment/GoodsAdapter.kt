/*
 * Shows a list of goods in a RecyclerView using the item_goods row layout. onCreateViewHolder
 * inflates a row. The holder's init attaches click listeners once, and each listener forwards
 * whatever goods the holder currently holds to the adapter's callbacks. onBindViewHolder then
 * calls bindData, which stores that goods and fills the row. The owner assigns the callbacks.
 * Clicks on the item, like or comment are ignored when their callback is unset, but onClickClose
 * must be set before any close click.
 */
package com.telmemex.mutual.fragment

import android.content.Context
import android.graphics.Color
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.telmemex.mutual.R
import com.telmemex.mutual.model.Goods

import kotlinx.android.extensions.LayoutContainer

/**
 * The list is read on every count and bind, so changes to it show only after the owner notifies
 * the adapter.
 */
open class GoodsAdapter(private val items: List<Goods>, protected val context: Context) :
    RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder>() {

    /**
     * Created once from the adapter's context and reused for every row inflation.
     */
    protected val inflater = LayoutInflater.from(context)

    /**
     * Inner, so listeners read the adapter's callbacks when a click happens; callbacks assigned
     * after the holder was created are still used.
     */
    open inner class GoodsViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        // Replaced on each bind, so a recycled holder's listeners always report the row it
        // currently shows.
        lateinit var goods: Goods
        // Square icon size in pixels, used as the bounds of the comment, close and like drawables.
        val size = ConvertUtils.dp2px(16f)
        private val options = RequestOptions().centerCrop()
        private var selectedOptionsIndex = -1

        // Each of these getters calls findViewById on every access; nothing is cached.
        private val likeLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.likeLabel)

        private val commentLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.commentLabel)

        private val shareLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.shareLabel)

        private val closeLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.closeLabel)

        private val avatarView: ImageView
            get() = containerView.findViewById<ImageView>(R.id.avatarView)

        private val nickNameLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.nickNameLabel)

        private val titleLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.titleLabel)

        private val contentLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.contentLabel)

        private val timeLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.timeLabel)

        private val imageView: ImageView
            get() = containerView.findViewById<ImageView>(R.id.imageView)

        // Runs once per holder, so listeners and the static comment and close icons survive
        // recycling and are not reset in bindData.
        init {
            itemView.setOnClickListener {
                if (::onClickItem.isInitialized) onClickItem.invoke(goods)
            }
            likeLabel.setOnClickListener {
                if (::onClickLike.isInitialized) onClickLike.invoke(goods)
            }
            commentLabel.setOnClickListener {
                if (::onClickComment.isInitialized) onClickComment.invoke(goods)
            }
            // Relative compound drawables draw only with explicit bounds, hence setBounds to the
            // 16 dp square; the icon sits at the start side.
            commentLabel.setCompoundDrawablesRelative(
                context.resources.getDrawable(R.drawable.comments, null).apply {
                    setBounds(0, 0, size, size)
                }, null, null, null
            )
            // Every row hides share and shows close.
            shareLabel.visibility = View.GONE
            closeLabel.visibility = View.VISIBLE
            closeLabel.setCompoundDrawablesRelative(context.resources.getDrawable(R.drawable.close, null).apply {
                setBounds(0, 0, size, size)
            }, null, null, null)
            closeLabel.setOnClickListener {
                // Unlike the other listeners, this one has no isInitialized check, so an unset
                // onClickClose throws UninitializedPropertyAccessException on click.
                onClickClose.invoke(goods)
            }
        }

        open fun bindData(goods: Goods) {
            this.goods = goods
            Glide.with(context).load(goods.userInfo.headImage).into(avatarView)
            nickNameLabel.text = goods.userInfo.nickName
            titleLabel.text = goods.title
            contentLabel.text = goods.abstract
            // Shows only the day, for example 2020-03-05, with no time of day.
            timeLabel.text = DateFormat.format(
                "yyyy-MM-dd",
                goods.createTime
            )
            // The cover is center-cropped to fill imageView; the avatar above loads without these
            // options.
            Glide.with(context).load(goods.cover).apply(options).into(imageView)
            commentLabel.text = goods.commentCount.toString()
            likeLabel.text = goods.likeCount.toString()
            // The share count is always "0", and its label is hidden in init.
            shareLabel.text = "0"

            // Both branches set the icon, so a recycled holder never keeps the previous row's
            // tint; each icon is mutated, as drawables of one resource share their tint.
            if (goods.isLike) {
                likeLabel.setCompoundDrawablesRelative(
                    context.resources.getDrawable(R.drawable.like, null).mutate().apply {
                        setBounds(0, 0, size, size)
                        setTint(Color.RED)
                    }, null, null, null
                )
            } else {
                likeLabel.setCompoundDrawablesRelative(
                    context.resources.getDrawable(R.drawable.like, null).mutate().apply {
                        setBounds(0, 0, size, size)
                        setTint(Color.GRAY)
                    }, null, null, null
                )
            }
        }
    }

    /**
     * Assigned by the owner, since the adapter never sets these itself.
     */
    lateinit var onClickItem: (goods: Goods) -> Unit
    lateinit var onClickLike: (goods: Goods) -> Unit
    lateinit var onClickComment: (goods: Goods) -> Unit
    lateinit var onClickClose: (goods: Goods) -> Unit

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder =
        GoodsViewHolder(inflater.inflate(R.layout.item_goods, parent, false))

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: GoodsViewHolder, position: Int) {
        // Position indexes the list directly, so it must stay within items.size.
        holder.bindData(items[position])
    }
}
