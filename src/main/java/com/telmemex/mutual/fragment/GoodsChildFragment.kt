/*
 * Shows one goods type's feed: a banner strip, a horizontal row of merchants and a paged,
 * pull-to-refresh list of goods. onCreate builds both adapters once over lists owned by the
 * fragment, so the data outlives a destroyed view. onViewCreated wires the views and loads only
 * the parts whose data is still empty. Every request adds its Retrofit Call to the shared call
 * list, which onDestroyView cancels. The page counter advances only after a successful goods
 * response, so refresh must reset it to 1 before loading again.
 */
package com.telmemex.mutual.fragment

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ConvertUtils
import com.telmemex.mutual.R
import com.telmemex.mutual.activity.MerchantActivity
import com.telmemex.mutual.activity.ReportActivity
import com.telmemex.mutual.activity.SearchMerchantActivity
import com.telmemex.mutual.activity.WebViewActivity
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.Banner
import com.telmemex.mutual.model.Goods
import com.telmemex.mutual.model.GoodsType
import com.telmemex.mutual.model.Merchant
import com.telmemex.mutual.model.User
import com.telmemex.mutual.rest.CommonApi
import com.telmemex.mutual.view.BannerView
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import retrofit2.Call

/**
 * The goods type travels in the arguments, so the fragment that the system makes again after a
 * rotation or a restore shows the same type.
 */
class GoodsChildFragment() : Fragment() {
    constructor(goodsType: GoodsType) : this() {
        arguments = Bundle().apply { putParcelable("goodsType", goodsType) }
    }

    /**
     * Read back from the arguments on every access; both requireArguments and the !! throw if the
     * fragment was made without a type.
     */
    val goodsType: GoodsType
        get() = requireArguments().getParcelable<GoodsType>("goodsType")!!

    /**
     * Next page to request, starting at 1; loadGoods moves it on after each successful response
     * and refresh puts it back to 1.
     */
    private var page = 1

    private lateinit var goodsAdapter: GoodsAdapter

    /**
     * Every request this fragment starts is kept here so that onDestroyView can cancel all of them
     * at once.
     */
    @JvmField
    val call: MutableList<Call<*>> = ArrayList()

    @JvmField
    val goodsList: MutableList<Goods> = ArrayList()

    /**
     * Option picked in the close dialog; -1 means nothing is picked, and the positive button's
     * when has no branch for it.
     */
    @JvmField
    var selectedOptionsIndex = -1

    /**
     * Total reported by the server, compared with goodsList.size to tell the list footer whether
     * more pages exist.
     */
    private var goodsTotal = 0
    private lateinit var bannerView: BannerView<Banner>
    private val merchantList: MutableList<Merchant> = ArrayList()
    private lateinit var merchantAdapter: MerchantAdapter
    /**
     * Pixel gap put before every merchant except the first one.
     */
    private val merchantItemLeftMargin = ConvertUtils.dp2px(16f)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        goodsAdapter = GoodsAdapter(goodsList, context!!)
            .apply {
                // Toggles the like against the server; the flag and count change only on success,
                // so a failed call leaves the row as it was. For example, a liked item with
                // likeCount 5 becomes unliked with 4.
                onClickLike = { goods ->
                    if (goods.isLike) {
                        val call = goods.deleteLike { success, _, msg ->
                            if (success) {
                                goods.isLike = false
                                goods.likeCount = goods.likeCount - 1
                                // The row is looked up when the callback runs, because the list
                                // may have grown or changed while the request was pending.
                                goodsAdapter.notifyItemChanged(goodsList.indexOf(goods))
                            } else {
                                toast(msg)
                            }
                        }
                        this@GoodsChildFragment.call.add(call)
                    } else {
                        val call = goods.like { success, _, msg ->
                            if (success) {
                                goods.isLike = true
                                goods.likeCount = goods.likeCount + 1
                                goodsAdapter.notifyItemChanged(goodsList.indexOf(goods))
                            } else {
                                toast(msg)
                            }
                        }
                        this@GoodsChildFragment.call.add(call)
                    }
                }
                onClickItem = {
                    WebViewActivity.start(this@GoodsChildFragment.context!!, it)
                }
                onClickClose = { goods ->
                    // Each dialog starts with nothing chosen, so confirming it without a choice
                    // does nothing.
                    selectedOptionsIndex = -1
                    AlertDialog.Builder(this@GoodsChildFragment.context!!)
                        .setTitle(R.string.title_dialog_mutual_options)
                        .setSingleChoiceItems(
                            R.array.close_goods_options,
                            -1
                        ) { _, which -> selectedOptionsIndex = which }
                        .setPositiveButton(R.string.action_sure) { _, _ ->
                            when (selectedOptionsIndex) {
                                // Index 0 unlikes the item by its goodAdvicePressId, 1 blocks its
                                // author and 2 opens the report screen.
                                0 -> {
                                    // The indicator is hidden in the callback whatever the result,
                                    // and the server message is shown either way.
                                    showIndicator()
                                    Goods.unlike(goods.goodAdvicePressId) { _, _, msg ->
                                        hideIndicator()
                                        toast(msg)
                                    }

                                }
                                1 -> {
                                    showIndicator()
                                    CommonApi.blockUser(goods.userInfo.userId) { _, _, msg ->
                                        hideIndicator()
                                        toast(msg ?: "")
                                    }
                                }
                                2 -> {
                                    // The report screen gets the item id together with the fixed
                                    // type string, so it knows which kind of object is reported.
                                    startActivity(
                                        Intent(
                                            this@GoodsChildFragment.context,
                                            ReportActivity::class.java
                                        ).apply {
                                            putExtra("objectId", goods.goodAdvicePressId)
                                            putExtra("type", "good_advice_press")
                                        })

                                }
                            }


                        }
                        .show()

                }
            }

        // A merchant tap opens that merchant's screen by its businessId.
        merchantAdapter = MerchantAdapter(context!!, merchantList)
            .apply {
                onClickItem = {
                    MerchantActivity.start(
                        context, it.businessId
                    )
                }
            }
    }

    /**
     * Inflates the layout without attaching it; the fragment manager attaches it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_goods_child, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Uses a vertical list; the load-more listener calls loadGoods, which requests whatever
        // page the counter holds.
        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@GoodsChildFragment.context)
        }
        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).useDefaultLoadMore()
        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).setLoadMoreListener { loadGoods() }
        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).adapter = goodsAdapter
        // Pull-to-refresh drops the loaded goods and starts again from page 1.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refresh() }
        bannerView = view.findViewById(R.id.bannerView)
        // Banners with an empty jumpUrl do nothing when tapped.
        bannerView.onClickItem = { _, item ->
            if (item.jumpUrl.isNotEmpty()) {
                startActivity(
                    Intent(
                        this@GoodsChildFragment.context,
                        WebViewActivity::class.java
                    )
                        .apply {
                            putExtra(
                                "url",
                                item.jumpUrl
                            )
                        }
                )
            }
        }
        requireView().findViewById<RecyclerView>(R.id.merchantRecycleView).apply {
            val layoutManager = LinearLayoutManager(this@GoodsChildFragment.context, RecyclerView.HORIZONTAL, false)
            setLayoutManager(layoutManager)
            adapter= merchantAdapter
        }
        // The arrow opens merchant search and passes the whole GoodsType as the "type" extra.
        requireView().findViewById<ImageButton>(R.id.rightArrow).setOnClickListener {
            startActivity(
                Intent(context, SearchMerchantActivity::class.java).apply {
                    putExtra("type", goodsType)
                })
        }
        requireView().findViewById<RecyclerView>(R.id.merchantRecycleView)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                // With three merchants the left offsets come out as 0, 16dp and 16dp.
                override fun getItemOffsets(
                    outRect: Rect, itemPosition: Int, parent: RecyclerView
                ) {
                    //第一个item左边不需要偏移
                    if (itemPosition != 0) {
                        outRect.left = merchantItemLeftMargin
                    }
                }
            })
        // Each part loads only while its data is empty, so a view recreated over lists the
        // fragment kept shows them again without fetching.
        if (merchantList.isEmpty()) {
            loadMerchant()
        }
        if (bannerView.items.isEmpty()) {
            loadBanner()
        }
        if (goodsList.isEmpty()) {
            loadGoods()
            // Returns because loadGoods sets the footer state itself when its response arrives.
            return
        }
        // Restores the footer for kept data: with total 25 and 20 items shown, more pages are
        // still available.
        requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).loadMoreFinish(goodsList.isEmpty(), goodsTotal > goodsList.size)
    }

    /**
     * A successful but empty list clears the banner items without changing visibility; a failure
     * hides the banner.
     */
    private fun loadBanner() {
        val call = Banner.load(goodsType.name) { success, banners, msg ->
            if (success) {
                if (banners != null) {
                    if (banners.isNotEmpty()) {
                        bannerView.visibility = View.VISIBLE
                    }
                    bannerView.items = banners
                }
            } else {
                bannerView.visibility = View.GONE
            }
        }
        this.call.add(call)
    }

    private fun loadMerchant() {
        // Asks for the first 20 merchants of this type in one request; there is no paging, and
        // results are appended to the list.
        val call=Merchant.load(1,20,goodsType.goodAdvicePressTypeId,null,true){
                success, merchants, msg ->
            if (success){
                if (merchants!=null){
                    merchantList.addAll(merchants.list)
                    merchantAdapter.notifyDataSetChanged()
                }
            }else{
                toast(msg ?: "")
            }
        }
        this.call.add(call)
    }

    private fun loadGoods() {
        // The spinner also shows for load-more requests, not only for pull-to-refresh.
        if (!requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        }
        // Ten items per page, so page n covers items 10(n−1)+1 through 10n.
        val map = mutableMapOf(
            Pair("page", page.toString()),
            Pair("audit_status", "1"),
            Pair("page_size", "10"),
            Pair("status", "!=,1"),
            Pair("good_advice_press_type_id", goodsType.goodAdvicePressTypeId)
        )
        // The like flag is requested only when User.self is non-null.
        User.self?.let { map.put("is_show_like", "1") }
        val call = Goods.load(map) { success, goods, msg ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing =
                false
            if (success) {
                if (goods != null) {
                    val oldSize = goodsList.size
                    goodsList.addAll(goods.list)
                    // Compares the old page value before increasing it: page 1 redraws the whole
                    // list, and later pages insert only the new range, e.g. oldSize 10 plus 10
                    // items gives notifyItemRangeInserted(10, 10).
                    if (page++ == 1) {
                        goodsAdapter.notifyDataSetChanged()
                    } else {
                        goodsAdapter.notifyItemRangeInserted(oldSize, goods.list.size)
                    }
                    // With total 25, the footer shows more after pages 1 and 2 (10 and 20 items)
                    // and stops after page 3 reaches 25.
                    goodsTotal = goods.total
                    requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).loadMoreFinish(goodsList.isEmpty(), goodsTotal > goodsList.size)
                }
            } else {
                // On failure the page counter is unchanged, so the next load-more asks for the
                // same page.
                toast(msg)
            }
        }
        this.call.add(call)
    }

    /**
     * The page is reset before loadGoods runs so that the request asks for page 1 and the response
     * takes the full-redraw path.
     */
    private fun refresh() {
        page = 1
        val oldSize = goodsList.size
        goodsList.clear()
        // Removal is reported with the size taken before clearing, because after clear() the list
        // size is 0.
        goodsAdapter.notifyItemRangeRemoved(0, oldSize)
        loadGoods()
    }

    /**
     * Cancels every request this fragment started, including finished ones, since the list is
     * never pruned.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        call.forEach { it.cancel() }
    }
}
