/*
 * Pages through the merchants of one goods type, 20 per page, into a list shared with
 * MerchantAdapter. loadData fetches the page held in page and advances it on success. search
 * resets page, items and the name filter, then starts again. The load-more listener only calls
 * loadData, so both paths append to the same list. The latest request is kept in call, which is
 * cancelled before a new search and in onDestroy.
 */
package com.telmemex.mutual.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.fragment.MerchantAdapter
import com.telmemex.mutual.model.GoodsType
import com.telmemex.mutual.model.Merchant
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import retrofit2.Call

/**
 * Merchants of one goods type (extra "type"), filtered by the name typed in; a click opens the
 * merchant.
 */
class SearchMerchantActivity : AppCompatActivity() {
    /**
     * Required: onCreate throws when the extra is missing, so the screen cannot open without a
     * type.
     */
    private lateinit var type: GoodsType
    private val items: MutableList<Merchant> = ArrayList()
    private lateinit var adapter: MerchantAdapter
    /**
     * The next page to request, starting at 1. It moves forward only after a successful response.
     */
    private var page = 1
    /**
     * Null means no name filter is passed to Merchant.load.
     */
    private var name: String? = null
    private var call: Call<*>? = null

    private val toolbar: Toolbar
        get() = findViewById<Toolbar>(R.id.toolbar)

    private val nameField: EditText
        get() = findViewById<EditText>(R.id.nameField)

    private val refreshLayout: SwipeRefreshLayout
        get() = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)

    private val recyclerView: SwipeRecyclerView
        get() = findViewById<SwipeRecyclerView>(R.id.recyclerView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_merchant)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        type = intent.getParcelableExtra("type") ?: throw NullPointerException("Pass a goods type!")
        title = type.name
        adapter = MerchantAdapter(this, items).apply {
            onClickItem = { MerchantActivity.start(this@SearchMerchantActivity, it.businessId) }
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.useDefaultLoadMore()
        recyclerView.setLoadMoreListener { loadData() }
        recyclerView.adapter = adapter
        refreshLayout.setOnRefreshListener { search() }
        findViewById<Button>(R.id.searchButton).setOnClickListener { search() }
        // Returning true only for the search action consumes it; other actions keep their default
        // handling.
        nameField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        loadData()
    }

    /** Starts over from page 1 with the name now in the field (none when blank). */
    private fun search() {
        call?.cancel()
        // Blank input becomes null, so no name is passed to Merchant.load.
        name = nameField.text.toString().trim().ifEmpty { null }
        page = 1
        val oldSize = items.size
        items.clear()
        // The removal is notified before loading, so the adapter's count matches the emptied list
        // while page 1 loads.
        adapter.notifyItemRangeRemoved(0, oldSize)
        loadData()
    }

    private fun loadData() {
        refreshLayout.isRefreshing = true
        call = Merchant.load(page, 20, type.goodAdvicePressTypeId, name) { success, data, msg ->
            refreshLayout.isRefreshing = false
            // On failure page stays as it was, so the next load asks for the same page again.
            if (success) {
                data?.let {
                    val oldSize = items.size
                    items.addAll(it.list)
                    // The post-increment compares the old value. For page 1 the whole list is
                    // redrawn, and later pages insert only their range. For example, with oldSize
                    // 20 and 20 new items, positions 20 to 39 are inserted and page becomes 3.
                    if (page++ == 1) adapter.notifyDataSetChanged() else adapter.notifyItemRangeInserted(oldSize, it.list.size)
                    // Load more stays enabled only while total exceeds the loaded count. For
                    // example, with total 35 and 35 items loaded after page 2, it stops.
                    recyclerView.loadMoreFinish(items.isEmpty(), it.total > items.size)
                }
            } else toast(msg ?: "")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else super.onOptionsItemSelected(item)

    override fun onDestroy() {
        super.onDestroy()
        call?.cancel()
    }
}
