/*
 * Renders a list of moment comments in a RecyclerView, one item_comment row per comment, and
 * passes row clicks to callbacks that the owner assigns after construction. Each holder attaches
 * its reply, like and delete listeners once in init, and those listeners read the comment field
 * only when clicked, so bindData must run before any click. Because holders are reused across
 * positions, bindData rebuilds the nested reply rows and the like icon on every bind. Each
 * callback is optional: if one is left unassigned, the matching click does nothing.
 */
package com.telmemex.mutual.dialog

import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.telmemex.mutual.R
import com.telmemex.mutual.model.MomentComment
import com.telmemex.mutual.model.User
import com.telmemex.mutual.view.CommentSpan
import kotlinx.android.extensions.LayoutContainer

class CommentAdapter(val context: Context, val items: MutableList<MomentComment>) :
    RecyclerView.Adapter<CommentAdapter.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The owner assigns these after construction. Every place that calls one of these five first
     * checks isInitialized, so leaving any of them unset turns that click into a no-op rather than
     * an error.
     */
    lateinit var replyCallback: (MomentComment) -> Unit
    lateinit var likeCallback: (MomentComment) -> Unit
    lateinit var onClickName: (MomentComment, String) -> Unit
    lateinit var onClickDelete: (MomentComment) -> Unit
    lateinit var onClickMoreChild: (MomentComment) -> Unit

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = inflater.inflate(R.layout.item_comment, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(items[position])
    }

    inner class ViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Icon edge length in pixels, converted once per holder from 13dp and used for both the
         * reply and like icons. The bounds must be set by hand because
         * setCompoundDrawablesRelative draws a drawable with the bounds it already has.
         */
        val size = ConvertUtils.dp2px(13f)
        /**
         * Set by bindData and read by the click listeners, so each listener acts on the comment
         * the holder was last bound to.
         */
        lateinit var comment: MomentComment

        /**
         * These getters call findViewById on every access instead of caching the view.
         */
        private val replyLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.replyLabel)

        private val likeLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.likeLabel)

        private val deleteLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.deleteLabel)

        private val childCommentLayout: LinearLayout
            get() = containerView.findViewById<LinearLayout>(R.id.childCommentLayout)

        private val avatarView: ImageView
            get() = containerView.findViewById<ImageView>(R.id.avatarView)

        private val nickNameLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.nickNameLabel)

        private val contentLabel: TextView
            get() = containerView.findViewById<TextView>(R.id.contentLabel)

        init {
            // Reply label
            val replyIcon = context.resources.getDrawable(R.drawable.comments, null)
            if (replyIcon != null) {
                replyIcon.setBounds(0, 0, size, size)
                replyLabel.setCompoundDrawablesRelative(
                    replyIcon,
                    null,
                    null,
                    null
                )
            }
            replyLabel.setOnClickListener {
                if (::replyCallback.isInitialized) {
                    replyCallback(comment)
                }
            }

            // Like label
            likeLabel.setOnClickListener {
                if (::likeCallback.isInitialized) {
                    likeCallback(comment)
                }
            }

            // Delete
            deleteLabel.setOnClickListener {
                if (::onClickDelete.isInitialized) {
                    onClickDelete(comment)
                }
            }
        }

        fun bindData(comment: MomentComment) {
            this.comment = comment
            // Cleared first because a recycled holder still contains the previous comment's child
            // rows, which would otherwise pile up.
            childCommentLayout.removeAllViews()

            // Head image
            Glide.with(context).load(comment.userInfo.headImage).into(avatarView)

            // Nick name
            nickNameLabel.text = comment.userInfo.nickName

            // Content
            contentLabel.text = comment.content

            // Like count
            likeLabel.text = comment.likeCount.toString()

            // The delete label is shown only when the comment's author id equals the current
            // user's id. When User.self is null, the safe call compares against null.
            if(comment.userInfo.userId == User.self?.userId){
                deleteLabel.visibility = View.VISIBLE
            }else{
                deleteLabel.visibility = View.GONE
            }

            // Child Comment
            if (comment.commentCount == 0) {
                childCommentLayout.visibility = View.GONE
            } else {
                childCommentLayout.visibility = View.VISIBLE

                for (c in comment.comment) {
                    val tv = TextView(context)

                    // CommentSpan builds the styled text for one reply. Its handler's String is
                    // forwarded together with the parent comment, not the child c.
                    val nickName = CommentSpan(c)
                    nickName.clickHandler = {
                        if (::onClickName.isInitialized) {
                            onClickName(comment, it)
                        }
                    }

                    tv.text = nickName
                    // LinkMovementMethod lets clickable spans in the text receive taps; without it
                    // the span's clickHandler never runs.
                    tv.movementMethod = LinkMovementMethod.getInstance()

                    childCommentLayout.addView(tv)
                }

                // Adds the "more" row only when some replies are not yet loaded. For example, a
                // count of 5 with 3 loaded adds it, while 3 with 3 does not.
                if (comment.commentCount > comment.comment.size) {
                    val tv = TextView(context)
                    tv.text = tv.context.getString(R.string.comment_more)
                    tv.setTextColor(
                        ResourcesCompat.getColor(
                            tv.context.resources,
                            R.color.blueSky,
                            null
                        )
                    )
                    tv.setOnClickListener {
                        if (::onClickMoreChild.isInitialized) {
                            onClickMoreChild(comment)
                        }
                    }

                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    // A 4dp top margin separates the "more" row from the replies above it.
                    params.setMargins(0, ConvertUtils.dp2px(4f), 0, 0)
                    tv.layoutParams = params
                    childCommentLayout.addView(tv)
                }
            }

            // The like icon is reset on every bind so a reused holder never keeps the previous red
            // or gray tint; it is mutated, as drawables of one resource share their tint.
            if (comment.isLike) {
                val likeIcon = context.resources.getDrawable(R.drawable.like, null)?.mutate()
                if (likeIcon != null) {
                    likeIcon.setBounds(0, 0, size, size)
                    likeIcon.setTint(Color.RED)
                    likeLabel.setCompoundDrawablesRelative(
                        likeIcon,
                        null,
                        null,
                        null
                    )
                }
            } else {
                val likeIcon = context.resources.getDrawable(R.drawable.like, null)?.mutate()
                if (likeIcon != null) {
                    likeIcon.setBounds(0, 0, size, size)
                    likeIcon.setTint(Color.GRAY)
                    likeLabel.setCompoundDrawablesRelative(
                        likeIcon,
                        null,
                        null,
                        null
                    )
                }
            }
        }
    }
}
