/*
 * Shows a pull-to-refresh list of MutualItem entries that loads ten at a time and can be limited
 * to one moment type and one user. onViewCreated wires up the refresh gesture, the load-more
 * footer and the adapter. onResume starts the first load when the list is empty. loadData builds
 * the request and appends each returned page to the items list that the adapter reads. After each
 * successful page, page moves forward and total decides whether more pages remain; after a failed
 * load, tapping the footer opens login.
 */
package com.telmemex.mutual.fragment

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ConvertUtils
import com.telmemex.mutual.R
import com.telmemex.mutual.activity.LoginActivity
import com.telmemex.mutual.model.MomentType
import com.telmemex.mutual.model.MutualItem
import com.telmemex.mutual.model.User
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.widget.DefaultLoadMoreView

private const val TAG = "MutualListFragment"

/**
 * type limits the list to one moment type and userId to one user; when either is null, that filter
 * is left out of the request. Both travel in the arguments, so the fragment that the system makes
 * again after a rotation or a restore keeps its filters.
 */
class MutualListFragment() : Fragment() {
    constructor(type: MomentType? = null, userId: String? = null) : this() {
        arguments = Bundle().apply {
            putSerializable("type", type)
            putString("userId", userId)
        }
    }

    val type: MomentType?
        get() = arguments?.getSerializable("type") as MomentType?

    val userId: String?
        get() = arguments?.getString("userId")

    private var isVisibleToUser = false
    private lateinit var mutualAdapter: MutualAdapter
    /**
     * Handed to the adapter in onCreate; the refresh listener and loadData change it in place and
     * then notify the adapter.
     */
    private val items = mutableListOf<MutualItem>()
    /**
     * Next page number to request; it moves forward only when a load succeeds with a non-null
     * wrapper.
     */
    private var page = 1
    /**
     * Count reported by the server; more pages remain while it exceeds items.size, e.g. total 25
     * with 20 loaded leaves one more page.
     */
    private var total = 0
    /**
     * Keyed by moment type id: true after a failed load and false after a successful one, so the
     * footer tap knows whether to open login.
     */
    private var shouldLoginMap: MutableMap<String, Boolean> = mutableMapOf()

    /**
     * Each view is looked up again on every access through requireView, so these are only usable
     * while the fragment's view exists.
     */
    private val tipsView: TextView
        get() = requireView().findViewById<TextView>(R.id.tipsView)

    private val refreshLayout: SwipeRefreshLayout
        get() = requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)

    private val recyclerView: SwipeRecyclerView
        get() = requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mutualAdapter = MutualAdapter(activity!!, items)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mutual_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only an empty tips string hides the view; a null type or null tips falls through to the
        // visible branch.
        if (type?.tips?.isEmpty() == true) {
            tipsView.visibility = View.GONE
        } else {
            tipsView.visibility = View.VISIBLE
            tipsView.text = type?.tips
        }
        refreshLayout.setOnRefreshListener {
            // The old size is captured before clearing so the removal notification covers every
            // row, and page goes back to 1 so the next response redraws the whole list.
            total = 0
            val itemCount = items.size
            items.clear()
            mutualAdapter.notifyItemRangeRemoved(0, itemCount)
            page = 1
            loadData()
        }

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setLoadMoreListener {
            loadData()
        }

        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
                // Adds a 2dp gap above every row.
                outRect.top = ConvertUtils.dp2px(2f)
            }
        })
        recyclerView.apply {
            val loadView = DefaultLoadMoreView(this@MutualListFragment.context)
            recyclerView.addFooterView(loadView)

            // A failed load marks the type as needing login; tapping the footer opens the login screen
            loadView.setOnClickListener {
                if (shouldLoginMap[type?.momentsTypeId] == true) {
                    startActivity(Intent(loadView.context, LoginActivity::class.java))
                }
            }

            setLoadMoreView(loadView)
        }
        recyclerView.adapter = mutualAdapter
    }

    override fun onResume() {
        super.onResume()
        // On later resumes, the footer state is restored from the items already loaded rather than
        // fetching again.
        if (items.isEmpty()) {
            loadData()
        } else {
            recyclerView.loadMoreFinish(items.isEmpty(), total > items.size)
        }
    }

    private fun loadData() {
        // The spinner shows for load-more requests as well as for refreshes.
        if (!refreshLayout.isRefreshing)
            refreshLayout.isRefreshing = true
        var params = mutableMapOf(
            "page" to "$page",
            "page_size" to "10",
            "status" to "0",
            "audit_status" to "1"
        )
        // Filters are sent only when present, and likes are requested only when a user is logged
        // in.
        type?.let { params["moments_type_id"] = it.momentsTypeId }
        if (userId != null)
            params["user_id"] = userId!!
        if (User.self != null) {
            params["is_show_like"] = "1"
        }
        MutualItem.load(params) { ok, wrapper, msg ->
            refreshLayout.isRefreshing = false
            val momentsTypeId = type?.momentsTypeId ?: ""
            if (ok) {
                shouldLoginMap[momentsTypeId] = false
                if (wrapper != null) {
                    val itemCount = items.size
                    items.addAll(wrapper.list)
                    total = wrapper.total
                    // This compares the value before the increment: the first page redraws
                    // everything, and later pages insert at the old end, e.g. 10 rows plus 10 more
                    // inserts 10 at position 10.
                    if (page++ == 1) {
                        mutualAdapter.notifyDataSetChanged()
                    } else {
                        mutualAdapter.notifyItemRangeInserted(itemCount, wrapper.list.size)
                    }
                    // The arguments are whether the list is empty and whether the server still has
                    // more rows.
                    recyclerView.loadMoreFinish(items.isEmpty(), wrapper.total > items.size)
                }
            } else {
                // The message is shown on the footer, and this flag makes a tap on it open the
                // login screen.
                shouldLoginMap[momentsTypeId] = true
                recyclerView.loadMoreError(1, msg)
            }
        }
    }
}
