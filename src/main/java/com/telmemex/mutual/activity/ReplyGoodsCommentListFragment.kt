/*
 * Shows the goods comments the current user has received as a paged list with pull-to-refresh and
 * load-more, and lets the user reply to any of them. onCreate builds the adapter over the shared
 * items list, and onViewCreated wires both refresh and load-more to loadData. loadData fetches the
 * next page, appends it to items, advances page and tells the adapter which rows changed. The
 * running request is kept in call so it can be cancelled when the view is destroyed.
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
import com.telmemex.mutual.model.GoodsComment
import com.telmemex.mutual.model.User
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import retrofit2.Call

class ReplyGoodsCommentListFragment : Fragment() {
    private var call: Call<*>? = null //存放Retrofit的Call对象
    private lateinit var replyAdapter: ReceivedReplyItemAdapter<GoodsComment>
    private var total: Int = 0 //总记录数
    private var page: Int = 1 //下次获取数据用到的页码
    private val items: MutableList<GoodsComment> = mutableListOf()
    private val itemTopOffset: Int by lazy { ConvertUtils.dp2px(1f) }

    private val View.refreshLayout: SwipeRefreshLayout
        get() = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)

    private val View.recyclerView: SwipeRecyclerView
        get() = findViewById<SwipeRecyclerView>(R.id.recyclerView)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter holds the same items list, so every change to items must be followed by a
        // notify call.
        replyAdapter = ReceivedReplyItemAdapter(
            activity!!,
            items
        )
        replyAdapter.onClickReply = { comment ->
            showEditDialog("@${comment.userInfo.nickName}:") { replyText ->
                showIndicator()
                GoodsComment.post(
                    comment.goodAdvicePressId,
                    replyText,
                    comment.commentId //点击回复后，commentId作为回复数据中的replyId
                ) { _, _, msg ->
                    hideIndicator()
                    // The server message is shown whether the reply succeeded or failed.
                    toast(msg)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_refresh_recycle, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.refreshLayout.setOnRefreshListener {
            items.clear()
            page = 1 //需要重置一下页码变量
            // The list is cleared and the adapter told before loading, so page 1 is not appended
            // after stale rows.
            replyAdapter.notifyDataSetChanged()
            loadData()
        }
        this.view!!.recyclerView.layoutManager = LinearLayoutManager(context)
        this.view!!.recyclerView.useDefaultLoadMore()
        this.view!!.recyclerView.setLoadMoreListener { loadData() }
        this.view!!.recyclerView.adapter = replyAdapter
        // The fragment's fields outlive its view, so a recreated view reuses the loaded rows
        // instead of fetching them again.
        if (items.isEmpty()) loadData() //首次加载列表放在onViewCreated()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The answer reads the view, so a load still running goes with it.
        call?.cancel()
    }

    private fun loadData() {
        // The spinner is shown for the first load and for load-more as well, not only for a pull.
        if (!view!!.refreshLayout.isRefreshing) view!!.refreshLayout.isRefreshing = true
        // Requests 10 rows per page for User.self, which must be set.
        call = GoodsComment.load(mapOf("page" to page.toString(), "page_size" to "10", "received_user_id" to User.self!!.userId)) { success, wrapper, msg ->
            view!!.refreshLayout.isRefreshing = false
            if (success) {
                if (wrapper != null) {
                    val positionStart = items.size
                    items.addAll(wrapper.list)
                    // The check reads page before it is incremented: a result for page 1 redraws
                    // the whole list and leaves page at 2, and later pages insert only the new
                    // rows.
                    if (page++ == 1) {
                        replyAdapter.notifyDataSetChanged()
                    }   //刷新整个列表
                    else {
                        replyAdapter.notifyItemRangeInserted(positionStart, wrapper.list.size)
                    }  //刷新部分列表
                    total = wrapper.total
                    // With a total of 25, two pages give 20 items, so more remain; after the third
                    // page there are 25 items and loading stops.
                    view!!.recyclerView.loadMoreFinish(
                        items.isEmpty(),
                        wrapper.total > items.size
                    )
                }
            } else toast(msg)
        }
    }
}
