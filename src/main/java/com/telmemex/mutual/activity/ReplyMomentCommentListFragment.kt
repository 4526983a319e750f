/*
 * Shows a paged list of moment comments received by the current user, with pull-to-refresh,
 * load-more and a reply dialog for each item. The fragment owns the items list and shares it with
 * the adapter, so loadData appends to that list and then notifies the adapter. The page field
 * holds the next page to request: a refresh sets it back to 1, and each successful load moves it
 * on by one. The running request is kept in call so it can be cancelled when the view goes away.
 */
package com.telmemex.mutual.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ConvertUtils
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.showEditDialog
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.MomentComment
import com.telmemex.mutual.model.User
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import retrofit2.Call

class ReplyMomentCommentListFragment : Fragment() {
    private val items: MutableList<MomentComment> = ArrayList()
    private lateinit var replyAdapter: ReceivedReplyItemAdapter<MomentComment>
    private var page = 1
    private val itemTopOffset by lazy { ConvertUtils.dp2px(1.0f) }
    private var total = 0
    private var call: Call<*>? = null

    /**
     * Each read looks the view up again, so these are usable only between onViewCreated and
     * onDestroyView.
     */
    private val refreshLayout: SwipeRefreshLayout
        get() = requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)

    private val recyclerView: SwipeRecyclerView
        get() = requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replyAdapter = ReceivedReplyItemAdapter<MomentComment>(activity!!, items).apply {
            onClickReply = { comment ->
                this@ReplyMomentCommentListFragment.showEditDialog("@${comment.userInfo.nickName}:") {
                    showIndicator()
                    // The reply goes to the comment's moment, with that comment's id passed along,
                    // and the indicator stays up until the callback arrives.
                    MomentComment.post(comment.momentsId, it, comment.momentsCommentId) { _, _, msg ->
                        hideIndicator()
                        toast(msg)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_refresh_recycle, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Clearing and resetting page before reloading sends the answer down the page-1
                // branch, which redraws the whole list.
                items.clear()
                page = 1
                replyAdapter.notifyDataSetChanged()
                loadData()
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.useDefaultLoadMore()
        recyclerView.setLoadMoreListener(object : SwipeRecyclerView.LoadMoreListener {
            override fun onLoadMore() {
                loadData()
            }
        })
        recyclerView.adapter = replyAdapter
        // The items list outlives the view, so a recreated view shows what was already loaded
        // instead of fetching it again.
        if (items.isEmpty()) {
            loadData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The answer reads the view, so a load still running goes with it.
        call?.cancel()
    }

    private fun loadData() {
        // A pull-to-refresh has already switched the spinner on.
        if (!refreshLayout.isRefreshing) {
            refreshLayout.isRefreshing = true
        }
        val params = mapOf(
                "page" to page.toString(),
                "page_size" to "10",
                "received_user_id" to User.self!!.userId
        )
        call = MomentComment.load(params) { success, data, msg ->
            refreshLayout.isRefreshing = false
            if (success) {
                data?.run {
                    val index = items.size
                    items.addAll(data.list)
                    // The post-increment compares the old page: on page 1 the whole list is
                    // redrawn and page becomes 2; on page 2 ten rows are inserted at index 10.
                    if (page++ == 1) {
                        replyAdapter.notifyDataSetChanged()
                    } else {
                        replyAdapter.notifyItemRangeInserted(index, data.list.size)
                    }
                    total = data.total
                    // With total 25 and 20 items loaded, more pages remain, so load-more stays
                    // active.
                    recyclerView.loadMoreFinish(items.isEmpty(), total > items.size)
                }
            } else {
                // On failure page is not advanced, so the next load asks for the same page again.
                toast(msg)
            }
        }
    }
}
