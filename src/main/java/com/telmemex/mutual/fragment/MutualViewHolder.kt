/*
 * Binds one post into a recycled list row: avatar, name, date, text, picture or video grid,
 * counts, like tint and inline comments. The init block wires every click handler once per holder.
 * Each handler reads the `item` field at tap time, so bindData must run before any tap is handled.
 * Taps open a media preview, the user centre, or the comment dialog. The like label toggles the
 * like through the item's own server calls. The options button opens a choice dialog that hands
 * unlike or block back to the owner's callbacks, or opens the report screen.
 */
package com.telmemex.mutual.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.telmemex.mutual.R
import com.telmemex.mutual.activity.ReportActivity
import com.telmemex.mutual.activity.UserCenterActivity
import com.telmemex.mutual.dialog.CommentListDialog
import com.telmemex.mutual.extention.scaledDrawableResources
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.MutualItem
import com.telmemex.mutual.view.CommentSpan
import com.telmemex.mutual.view.GlideImageEngine
import com.telmemex.mutual.view.PictureGridView
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.extensions.LayoutContainer

/**
 * Open so subclasses can override bindData; the like handlers call bindData after a change, so an
 * override runs then too.
 */
open class MutualViewHolder constructor(
    val activity: Activity,
    override val containerView: View
) : RecyclerView.ViewHolder(containerView),
    LayoutContainer {

    /**
     * Set by bindData; because it is lateinit, a tap handled before the first bind throws.
     */
    lateinit var item: MutualItem

    /**
     * Icon edge in pixels for 16dp, used as the bounds of every compound drawable here; on a
     * screen with density 3 it is 48 px.
     */
    val size = ConvertUtils.dp2px(16f)

    /**
     * Both callbacks must be assigned by the owner before an options dialog is confirmed with the
     * first or second choice, or reading them throws.
     */
    lateinit var onClickUnlike: (MutualItem) -> Unit
    lateinit var onClickBlockUser: (MutualItem) -> Unit

    // Index picked in the options dialog: 0 unlike, 1 block user, 2 report
    private var selectedOptionsIndex = -1

    /**
     * This getter and the ones below call findViewById on every read instead of caching the view.
     */
    private val pictureGridView: PictureGridView
        get() = containerView.findViewById<PictureGridView>(R.id.pictureGridView)

    private val avatarView: CircleImageView
        get() = containerView.findViewById<CircleImageView>(R.id.avatarView)

    private val nickNameLabel: TextView
        get() = containerView.findViewById<TextView>(R.id.nickNameLabel)

    private val timeLabel: TextView
        get() = containerView.findViewById<TextView>(R.id.timeLabel)

    private val contentLabel: TextView
        get() = containerView.findViewById<TextView>(R.id.contentLabel)

    private val commentLabel: TextView
        get() = containerView.findViewById<TextView>(R.id.commentLabel)

    private val likeLabel: TextView
        get() = containerView.findViewById<TextView>(R.id.likeLabel)

    private val reportLabel: TextView
        get() = containerView.findViewById<TextView>(R.id.reportLabel)

    private val commentLayout: LinearLayout
        get() = containerView.findViewById<LinearLayout>(R.id.commentLayout)

    private val optionsView: ImageView
        get() = containerView.findViewById<ImageView>(R.id.optionsView)

    init {
        // One listener serves both media kinds: images open a preview starting at the tapped cell,
        // while a video post plays only its first video, whichever cell was tapped.
        pictureGridView.clickListener = { _, _, position ->
            if (item.image.isNotEmpty()) {
                PictureSelector.create(activity)
                    .themeStyle(R.style.picture_default_style)
                    .imageEngine(GlideImageEngine)
                    .openExternalPreview(
                        position,
                        item.image.map {
                            // Each image URL is wrapped as a LocalMedia with only its path set,
                            // which is all the preview is given to load.
                            LocalMedia().apply {
                                path = it.url
                            }
                        })
            } else if (item.video.isNotEmpty()) {
                PictureSelector.create(activity)
                    .externalPictureVideo(item.video.first().videoUrl)
            }
        }

        // The user id is read from the item bound at tap time, so it follows whatever post the row
        // currently shows.
        avatarView.setOnClickListener {
            activity.startActivity(Intent(activity, UserCenterActivity::class.java).also {
                it.putExtra(
                    "userId",
                    item.userInfo?.userId
                )
            })
        }

        // The three action icons are set untinted here; bindData replaces the like icon with a
        // tinted copy on every bind, so only the comment and report icons keep these.
        activity.resources.getDrawable(R.drawable.comments, activity.theme).also {
            it.setBounds(0, 0, size, size)
            commentLabel.setCompoundDrawablesRelative(it, null, null, null)
        }

        activity.resources.getDrawable(R.drawable.like, activity.theme).also {
            it.setBounds(0, 0, size, size)
            likeLabel.setCompoundDrawablesRelative(it, null, null, null)
        }

        activity.resources.getDrawable(R.drawable.report, activity.theme).also {
            it.setBounds(0, 0, size, size)
            reportLabel.setCompoundDrawablesRelative(it, null, null, null)
        }

        // Both the count label and the inline comment list open the same dialog for this post's
        // momentsId.
        commentLabel.setOnClickListener {
            CommentListDialog(activity, item.momentsId).show()
        }

        commentLayout.setOnClickListener {
            CommentListDialog(activity, item.momentsId).show()
        }

        // Like state and count change locally only after the server call succeeds, then bindData
        // redraws the count and the tint; on failure nothing changes and the message is shown.
        // The answer updates the item that was tapped, and redraws the row only while it still
        // shows that item.
        likeLabel.setOnClickListener {
            val item = item
            if (!item.isLike) {
                item.like { succeed, _, msg ->
                    if (succeed) {
                        item.apply {
                            isLike = true
                            // For example, a count of 4 becomes 5, and bindData then writes 5 into
                            // the label.
                            likeCount++
                        }
                        if (this.item === item) bindData(item)
                    } else toast(msg)
                }
            } else {
                item.deleteLike { succeed, _, msg ->
                    if (succeed) {
                        item.apply {
                            isLike = false
                            likeCount--
                        }
                        if (this.item === item) bindData(item)
                    } else toast(msg)
                }
            }
        }

        // Reporting is offered in the options dialog instead, so the separate report label is
        // hidden and the options button is shown for every row.
        reportLabel.visibility = View.GONE

        optionsView.visibility = View.VISIBLE

        // The close icon is scaled to the dp20 dimension in both width and height.
        optionsView.setImageDrawable(
            activity.scaledDrawableResources(
                R.drawable.close,
                R.dimen.dp20,
                R.dimen.dp20
            )
        )

        optionsView.setOnClickListener {
            // Each dialog starts with nothing chosen, so confirming it without a choice does nothing.
            selectedOptionsIndex = -1
            // Choice indexes follow the order of close_mutual_options; only the positive button
            // acts on the choice.
            AlertDialog.Builder(activity)
                .setTitle(R.string.title_dialog_mutual_options)
                .setSingleChoiceItems(R.array.close_mutual_options, -1) { _, which ->
                    selectedOptionsIndex = which
                }
                .setPositiveButton(R.string.action_sure) { _, _ ->
                    when (selectedOptionsIndex) {
                        // Unlike and block are handed to the owner with the current item; this
                        // holder does not change the list itself.
                        0 -> onClickUnlike(item)
                        1 -> onClickBlockUser(item)
                        2 -> {
                            activity.startActivity(
                                Intent(
                                    activity,
                                    ReportActivity::class.java
                                ).also {
                                    // The report screen receives the post id together with the
                                    // fixed type "moments".
                                    it.putExtra("objectId", item.momentsId)
                                    it.putExtra("type", "moments")
                                })
                        }
                    }
                }
                .show()
        }
    }

    open fun bindData(item: MutualItem) {
        // Stored first so click handlers and later like answers see this item.
        this.item = item

        Glide.with(activity)
            .load(item.userInfo?.headImage)
            .into(avatarView)

        nickNameLabel.text = item.userInfo?.nickName

        // Only year, month and day are shown; the time of day is dropped.
        timeLabel.text = DateFormat.format("yyyy-MM-dd", item.createTime)

        contentLabel.text = item.content

        // Images take precedence over video; with neither, an empty list clears cells left over
        // from the recycled row's previous post.
        if (item.image.isNotEmpty()) {
            pictureGridView.showVideoIcon = false
            pictureGridView.images = item.image.map { it.url }
        } else if (item.video.isNotEmpty()) {
            pictureGridView.showVideoIcon = true
            // For video, the grid shows each video's cover image URL, with the video icon drawn
            // over it.
            pictureGridView.images = item.video.map { it.imageUrl }
        } else {
            pictureGridView.images = arrayListOf()
        }

        commentLabel.text = item.commentCount.toString()

        likeLabel.text = item.likeCount.toString()
        // The icon is rebuilt on every bind, red when liked and gray otherwise, so a recycled row
        // never keeps the previous tint; it is mutated, as drawables of one resource share theirs.
        if (item.isLike) {
            activity.resources.getDrawable(R.drawable.like, activity.theme).mutate().also {
                it.setBounds(0, 0, size, size)
                it.setTint(Color.RED)
                likeLabel.setCompoundDrawablesRelative(it, null, null, null)
            }
        } else {
            activity.resources.getDrawable(R.drawable.like, activity.theme).mutate().also {
                it.setBounds(0, 0, size, size)
                it.setTint(Color.GRAY)
                likeLabel.setCompoundDrawablesRelative(it, null, null, null)
            }
        }

        // Old views are removed before adding, so a recycled row does not append to the previous
        // post's comments.
        if (item.comment.isNotEmpty()) {
            commentLayout.removeAllViews()
            commentLayout.visibility = View.VISIBLE
            item.comment.forEach { comment ->
                commentLayout.addView(
                    TextView(
                        activity
                    ).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            // A 2dp top margin separates consecutive comment lines.
                            setMargins(0, ConvertUtils.dp2px(2f), 0, 0)
                        }
                        // Colour the nick name and the colon after it
                        SpannableString(comment.userInfo.nickName + ": " + comment.content).also {
                            // The span ends at the nick name length plus one, covering the name
                            // and the colon but not the space; nick name "abc" gives "abc: hi"
                            // with characters 0 to 3 coloured.
                            it.setSpan(
                                ForegroundColorSpan(CommentSpan.COLOR),
                                0,
                                comment.userInfo.nickName.length + 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            text = it
                        }
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    })
            }
        } else {
            // The old comment views stay inside the hidden layout until the next post with
            // comments clears them.
            commentLayout.visibility = View.GONE
        }
    }
}
