/*
 * Shows one moment's comments in a dialog anchored to the bottom of the screen, and lets the user
 * post, reply, like, delete and expand child comments. Comments load ten per page into the shared
 * items list, which backs a CommentAdapter. Adapter callbacks and button listeners start network
 * calls. Their callbacks update items or a comment's fields, then notify the adapter at the
 * matching position. loadData advances page and totalCount, and the scroll listener reads both to
 * decide when to fetch more. refresh cancels the pending page load, empties the list and starts
 * again from page one.
 */
package com.telmemex.mutual.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ScreenUtils
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.MomentComment
import com.telmemex.mutual.view.ActivityIndicator
import retrofit2.Call

class CommentListDialog(context: Context, val momentsId: String) : Dialog(context) {
    private val view: View = View.inflate(context, R.layout.dialog_comment_list, null)
    private val items: MutableList<MomentComment> = mutableListOf()
    /**
     * The next page to request. It starts at 1, grows after each successful load and is reset by
     * refresh.
     */
    private var page = 1
    /**
     * The total reported by the server. It is compared with items.size so that prefetching stops
     * once everything is loaded.
     */
    private var totalCount = 0

    private var selectedComment: MomentComment? = null
    /**
     * Holds only the most recently started request, and dismissing the dialog cancels just that
     * one.
     */
    private var call: Call<*>? = null
    /**
     * The page load under way, cancelled by a refresh so that its stale page is not appended.
     */
    private var loadCall: Call<*>? = null
    private lateinit var adapter: CommentAdapter

    /**
     * Each of these getters looks the view up again with findViewById on every access.
     */
    private val contentField: EditText
        get() = view.findViewById<EditText>(R.id.contentField)

    private val refreshLayout: SwipeRefreshLayout
        get() = view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)

    private val closeButton: ImageButton
        get() = view.findViewById<ImageButton>(R.id.closeButton)

    private val emojiButton: Button
        get() = view.findViewById<Button>(R.id.emojiButton)

    private val recycleView: RecyclerView
        get() = view.findViewById<RecyclerView>(R.id.recycleView)

    init {
        setContentView(view)
        // Copies the current window attributes first so that other settings survive, then docks
        // the window at the bottom at full width with wrap-content height.
        window?.let {
            val params = WindowManager.LayoutParams()
            params.copyFrom(it.attributes)
            params.gravity = Gravity.BOTTOM
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.windowAnimations = R.style.DialogAnimation
            it.attributes = params
            it.setBackgroundDrawableResource(android.R.color.transparent)
        }
        setup()
    }

    private fun setup() {
        adapter = CommentAdapter(context, items).apply {
            // Remembers the target comment and replaces the input with an "@nickname: " prefix,
            // which emojiButton strips again before posting.
            replyCallback = {
                selectedComment = it
                contentField.setText(null)
                contentField.append("@${it.userInfo.nickName}: ")
                KeyboardUtils.showSoftInput(contentField)
            }

            likeCallback = {
                if (it.isLike) {
                    // The local like state and count change only after the server reports success,
                    // and indexOf finds the row by equality in items.
                    call = it.deleteLike { success, _, msg ->
                        if (success) {
                            it.isLike = false
                            it.likeCount--
                            val index = items.indexOf(it)
                            adapter.notifyItemChanged(index)
                        }
                        toast(msg)
                    }
                } else {
                    // Mirror of the unlike branch: the flag and count rise only after a successful
                    // like.
                    call = it.like { success, _, msg ->
                        if (success) {
                            it.isLike = true
                            it.likeCount++
                            val index = items.indexOf(it)
                            adapter.notifyItemChanged(index)
                        }
                        toast(msg)
                    }
                }
            }

            onClickName = { comment, name ->
                selectedComment = comment
                contentField.setText(null)
                contentField.append(context.getString(R.string.reply_comment, name))
                KeyboardUtils.showSoftInput(contentField)
            }

            onClickDelete = {
                ActivityIndicator(view)
                call = it.delete { success, _, msg ->
                    ActivityIndicator.remove()
                    if (success) {
                        // A comment already gone with a refresh is left alone.
                        val index = items.indexOf(it)
                        if (index >= 0) {
                            items.removeAt(index)
                            adapter.notifyItemRemoved(index)
                        }
                    } else {
                        toast(msg)
                    }
                }
            }

            onClickMoreChild = {
                refreshLayout.isRefreshing = true
                val page = (it.comment.size / 10) + 1
                call = it.moreChildComment(page, 10) { success, data, msg ->
                    refreshLayout.isRefreshing = false
                    if (success && data != null) {
                        // Page 1 replaces the existing children instead of appending, so the first
                        // ten are not shown twice.
                        if (page == 1) {
                            it.comment.clear()
                        }
                        it.comment.addAll(data.list)
                        adapter.notifyItemChanged(items.indexOf(it))
                    }
                }
            }
        }

        closeButton.setOnClickListener { dismiss() }

        emojiButton.setOnClickListener {
            val text = contentField.text.toString()
            // Strip the reply prefix before posting
            val content = if (selectedComment == null) text else {
                // For "@Ann: hello" this posts " hello", because the removed prefix does not
                // include the space. Text without the prefix is posted unchanged.
                text.removePrefix("@${selectedComment!!.userInfo.nickName}:")
            }
            ActivityIndicator(view)
            call = MomentComment.post(momentsId, content, selectedComment?.momentsCommentId) { success, _, msg ->
                ActivityIndicator.remove()
                if (success) {
                    // After a successful post, clears the reply target and input, then reloads
                    // from page one so the new comment appears.
                    selectedComment = null
                    contentField.setText(null)
                    toast(msg)
                    KeyboardUtils.hideSoftInput(contentField)
                    refresh()
                } else {
                    toast(msg)
                }
            }
        }

        recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = (recyclerView.layoutManager as LinearLayoutManager)
                    val lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
                    // Prefetch when the last fully visible row is within 3 of the end and the
                    // server reports more, unless a load is already under way; e.g. 30 items,
                    // total 45, row 27 visible triggers a load.
                    if ((lastCompletelyVisibleItem >= items.size - 3) && items.size < totalCount && !refreshLayout.isRefreshing) {
                        loadData()
                    }
                }
            }
        })

        refreshLayout.setOnRefreshListener {
            refresh()
        }

        recycleView.layoutManager = LinearLayoutManager(context)
        recycleView.adapter = adapter
        // Fixes the list height at three fifths of the screen, dividing first: a 2000 px screen
        // gives 2000 / 5 * 3 = 1200.
        val set = ConstraintSet()
        set.clone(view as ConstraintLayout)
        set.constrainHeight(
            R.id.refreshLayout,
            ScreenUtils.getScreenHeight() / 5 * 3
        )
        set.applyTo(view)
        // items is always empty at this point because setup runs from init, so the first page
        // loads immediately.
        if (items.isEmpty()) {
            loadData()
        }
        setOnDismissListener {
            call?.cancel()
        }
    }

    internal fun refresh(){
        // Cancels an in-flight page load so that its old page is not appended to the list being
        // rebuilt.
        loadCall?.cancel()
        page = 1
        val count = items.size
        items.clear()
        // Notifies with the count taken before clearing, so the adapter's positions match the
        // emptied list before the reload.
        adapter.notifyItemRangeRemoved(0, count)
        loadData()
    }

    private fun loadData() {
        // Showing the spinner here also blocks the scroll listener, whose check on isRefreshing
        // prevents a second concurrent load.
        if (!this.refreshLayout.isRefreshing) {
            this.refreshLayout.isRefreshing = true
        }
        loadCall = MomentComment.load(momentsId, true, page, 10) { success, data, msg ->
            refreshLayout.isRefreshing = false

            if (success) {
                if (data != null) {
                    // The start position is taken before addAll so the inserted range is correct,
                    // e.g. 10 existing and 10 new gives rows 10 to 19.
                    val start = items.size
                    items.addAll(data.list)
                    totalCount = data.total
                    // page advances only when data arrives, so after a failure the next attempt
                    // asks for the same page again.
                    page += 1
                    adapter.notifyItemRangeInserted(start, data.list.size)
                }
            } else {
                toast(msg)
            }
        }
        // Also stored in call, so dismissing the dialog cancels a pending page load unless a later
        // request has replaced it.
        call = loadCall
    }
}
