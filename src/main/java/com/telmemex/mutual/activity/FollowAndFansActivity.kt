/*
 * Base activity for a paged list of users, shown in a swipe-to-refresh, load-more RecyclerView of
 * AvatarNameItem rows. Subclasses supply loadData to fetch the current page and actionText for the
 * row button. Results go through handleResult, which appends rows, advances page and tells the
 * footer whether more remain. Refresh clears items, itemTotal and page back to 1 before reloading,
 * and any request held in call is cancelled in onDestroy.
 */
package com.telmemex.mutual.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.User
import com.telmemex.mutual.rest.ListWrapper
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import retrofit2.Call

abstract class FollowAndFansActivity : AppCompatActivity() {
    protected var call: Call<*>? = null
    protected val items: MutableList<AvatarNameItem> = ArrayList()
    /**
     * Compared with items.size in onCreate to set the load-more footer state; reset to 0 on
     * refresh.
     */
    protected var itemTotal: Int = 0
    /**
     * Next page to request: starts at 1, and handleResult increments it after each successful
     * result that has a body.
     */
    protected var page: Int = 1
    protected var userId: String? = null
    protected var hideAction: Boolean = false
    protected lateinit var adapter: AvatarAndNameItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_follow)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        userId = intent.getStringExtra("userId")
        intent.getStringExtra("title")?.also { title = it }
        // Without a userId the list belongs to the current user; otherwise actions are hidden
        if (userId.isNullOrEmpty()) {
            // User.self!! throws if no current user is set.
            userId = User.self!!.userId
        } else {
            hideAction = true
        }
        adapter = AvatarAndNameItemAdapter(this, items, hideAction, actionText())
        findViewById<SwipeRecyclerView>(R.id.recyclerView).also { view ->
            view.layoutManager = LinearLayoutManager(this)
            view.useDefaultLoadMore()
            view.setLoadMoreListener { loadData() }
            view.adapter = adapter
        }
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            val itemsSize = items.size
            items.clear()
            itemTotal = 0
            page = 1
            // Uses the size captured before clear(), so the adapter removes every old row before
            // the reload refills the list.
            adapter.notifyItemRangeRemoved(0, itemsSize)
            loadData()
        }
        // Loads the first page when no rows are present; otherwise it only restores the footer
        // state.
        if (items.isEmpty()) loadData() else
            findViewById<SwipeRecyclerView>(R.id.recyclerView)
                .loadMoreFinish(items.isEmpty(), itemTotal > items.size)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = if (item?.itemId == android.R.id.home) {
        finish()
        true
    } else super.onOptionsItemSelected(item)

    override fun onDestroy() {
        super.onDestroy()
        call?.cancel()
    }

    protected fun handleResult(success: Boolean, model: ListWrapper<AvatarNameItem>?, msg: String) {
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
        // On failure only the message is toasted and page is left unchanged, so the next load asks
        // for the same page again. A success with a null model only stops the refresh spinner.
        if (success) {
            model?.also {
                val itemsSize = items.size
                items.addAll(it.list)
                // Compares the old value of page, so the first page (page 1 becomes 2) refreshes
                // the whole list. Later pages (for example page 3 becomes 4) announce only the
                // appended range, starting at the old size.
                if (page++ == 1) adapter.notifyDataSetChanged() else
                    adapter.notifyItemRangeInserted(itemsSize, it.list.size)
                // Load-more stays enabled while total exceeds the rows loaded; for example, a
                // total of 45 with 40 rows loaded allows another page.
                findViewById<SwipeRecyclerView>(R.id.recyclerView)
                    .loadMoreFinish(items.isEmpty(), it.total > items.size)
            }
        } else toast(msg)
    }

    protected abstract fun actionText(): String
    protected abstract fun loadData()
}
