/*
 * Shows one merchant. onStart fetches its MerchantInfo by the "businessId" extra, and show fills
 * the header, the environment banner and a three-tab pager whose fragments get the owner's userId
 * or the environment list as arguments. The goods and sale tabs extend MerchantPageFragment, which
 * owns refresh, load-more and the page counter and calls the subclass's loadPage; the subclass's
 * callback passes the answer back to handle. Each fragment keeps every request it starts and
 * cancels them when its view goes, while the activity cancels its own info request on destroy.
 */
package com.telmemex.mutual.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.tabs.TabLayout
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.Goods
import com.telmemex.mutual.model.InitialInfo
import com.telmemex.mutual.model.MerchantInfo
import com.telmemex.mutual.model.MutualItem
import com.telmemex.mutual.model.User
import com.telmemex.mutual.rest.ListWrapper
import com.telmemex.mutual.view.BannerView
import com.telmemex.mutual.view.PictureGridView
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import retrofit2.Call

/** Sets a 16dp icon at the start of the label, tinted when a colour is given. */
private fun TextView.startIcon(res: Int, tint: Int? = null) {
    // dp2px scales 16dp by the screen density, giving for example 48px at a density of 3.0.
    val size = ConvertUtils.dp2px(16f)
    // mutate gives this label its own drawable state, so a tint set here does not change the same
    // icon drawn in other rows.
    val drawable = resources.getDrawable(res, null).mutate().apply {
        setBounds(0, 0, size, size)
        tint?.let { setTint(it) }
    }
    // Relative placement puts the icon at the start, which is the right side in a right-to-left
    // layout.
    setCompoundDrawablesRelative(drawable, null, null, null)
}

/**
 * A refreshable, paged list of one merchant's records; the subclass sends one page and hands the
 * answer to [handle].
 */
abstract class MerchantPageFragment<T> : Fragment() {
    /**
     * The number of the next page to request. It starts at 1, goes up after each successful answer
     * and is set back to 1 on refresh.
     */
    protected var page = 1
    /**
     * The total row count the server last reported; it is compared with list.size to decide
     * whether more pages remain.
     */
    private var total = 0
    protected abstract val list: MutableList<T>
    protected abstract val listAdapter: RecyclerView.Adapter<*>
    /**
     * Every request sent through load is kept here so onDestroyView can cancel them all.
     */
    protected val calls: MutableList<Call<*>> = mutableListOf()
    /**
     * Empty when the fragment got no arguments or no userId.
     */
    protected val userId: String
        get() = arguments?.getString("userId") ?: ""

    private val refreshLayout: SwipeRefreshLayout
        get() = requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)

    private val recyclerView: SwipeRecyclerView
        get() = requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_refresh_recycle, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.useDefaultLoadMore()
        // Scrolling to the end asks for the next page, using the current page number.
        recyclerView.setLoadMoreListener { load() }
        recyclerView.adapter = listAdapter
        // A pull clears the rows and restarts from page 1. The removal notice uses the size taken
        // before clear, so 20 rows give a removal from 0 that spans 20 items.
        refreshLayout.setOnRefreshListener {
            page = 1
            val oldSize = list.size
            list.clear()
            listAdapter.notifyItemRangeRemoved(0, oldSize)
            load()
        }
        // When the view is rebuilt while the fragment kept its rows, no request is sent; the
        // load-more footer is restored from the last total instead.
        if (list.isEmpty()) load() else recyclerView.loadMoreFinish(false, total > list.size)
    }

    private fun load() {
        // The spinner also shows during load-more and stays until handle runs.
        refreshLayout.isRefreshing = true
        calls.add(loadPage())
    }

    protected abstract fun loadPage(): Call<*>

    /**
     * Receives the answer to loadPage. A failure shows msg and leaves page unchanged, so the next
     * load asks for the same page again; a success with no data only stops the spinner.
     */
    protected fun handle(success: Boolean, data: ListWrapper<T>?, msg: String) {
        refreshLayout.isRefreshing = false
        if (!success) {
            toast(msg)
            return
        }
        data ?: return
        val oldSize = list.size
        list.addAll(data.list)
        // Page 1 redraws the whole list; a later page inserts only its own rows.
        if (page++ == 1) listAdapter.notifyDataSetChanged() else listAdapter.notifyItemRangeInserted(oldSize, data.list.size)
        total = data.total
        // With a total of 25 and 20 rows loaded, more remain to load; after page 3 brings 5 rows,
        // 25 is not greater than 25 and loading stops. An empty list after page 1 is reported as
        // empty data.
        recyclerView.loadMoreFinish(list.isEmpty(), total > list.size)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        calls.forEach { it.cancel() }
    }
}

/**
 * Keeps the last loaded merchant and its pending info request, and rebuilds the header and tabs
 * from every load.
 */
class MerchantActivity : AppCompatActivity() {
    /**
     * Set by show, so edit does nothing until the first load succeeds.
     */
    private var merchantInfo: MerchantInfo? = null
    /**
     * The latest info request, which each onStart replaces and onDestroy cancels.
     */
    private var call: Call<*>? = null

    private val toolbar: Toolbar
        get() = findViewById<Toolbar>(R.id.toolbar)

    private val envBanner: BannerView<MerchantInfo.Env>
        get() = findViewById<BannerView<MerchantInfo.Env>>(R.id.envBanner)

    private val logoView: ImageView
        get() = findViewById<ImageView>(R.id.logoView)

    private val nameLabel: TextView
        get() = findViewById<TextView>(R.id.nameLabel)

    private val addressLabel: TextView
        get() = findViewById<TextView>(R.id.addressLabel)

    private val hoursLabel: TextView
        get() = findViewById<TextView>(R.id.hoursLabel)

    private val contactLabel: TextView
        get() = findViewById<TextView>(R.id.contactLabel)

    private val contentsLabel: TextView
        get() = findViewById<TextView>(R.id.contentsLabel)

    private val editButton: Button
        get() = findViewById<Button>(R.id.editButton)

    private val tabLayout: TabLayout
        get() = findViewById<TabLayout>(R.id.tabLayout)

    private val viewPager: ViewPager
        get() = findViewById<ViewPager>(R.id.viewPager)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merchant)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        // Edits the merchant last shown; taps before any load succeeds are ignored.
        editButton.setOnClickListener { merchantInfo?.let { EditMerchantActivity.start(this, it) } }
    }

    /** Loads the merchant each time the page comes to the front, so a saved edit shows. */
    override fun onStart() {
        super.onStart()
        showIndicator()
        // A missing extra asks for an empty businessId.
        call = MerchantInfo.getInfo(intent.getStringExtra("businessId") ?: "") { success, info, msg ->
            hideIndicator()
            // show runs only on a success that carries info; otherwise msg is toasted, as empty
            // text when it is null.
            if (success && info != null) show(info) else toast(msg ?: "")
        }
    }

    /**
     * Fills every view from info and rebuilds the tabs, and runs again on each reload.
     */
    private fun show(info: MerchantInfo) {
        merchantInfo = info
        val business = info.business
        title = business.name
        nameLabel.text = business.name
        Glide.with(this).load(business.logo).into(logoView)
        // Empty parts are dropped before joining, so address "A" with a null detailedAddress gives
        // "A".
        addressLabel.text = listOf(business.address, business.detailedAddress).filter { !it.isNullOrEmpty() }.joinToString(" ")
        hoursLabel.text = getString(R.string.merchant_hours, business.startTime, business.endTime)
        contactLabel.text = getString(R.string.merchant_contact, business.directorName, business.directorMobile)
        contentsLabel.text = business.operatingContents
        // Without environment pictures the banner still gets one item, built from
        // defaultBusinessEnvImage.
        envBanner.items = info.env.ifEmpty { listOf(MerchantInfo.Env("image", info.defaultBusinessEnvImage, "")) }
        // Only the owner of the merchant may edit it.
        editButton.visibility = if (User.self?.userId == business.userId) View.VISIBLE else View.GONE

        // The activity and sale tabs load by the owner's userId. The picture tab gets info.env as
        // it came, without the default image.
        val owner = bundleOf("userId" to business.userId)
        val pages = listOf(
            ActivityFragment().apply { arguments = owner } to R.string.merchant_tab_activity,
            SaleFragment().apply { arguments = owner } to R.string.merchant_tab_sale,
            StorePicFragment().apply { arguments = Bundle().apply { putParcelableArrayList("env", ArrayList(info.env)) } } to R.string.merchant_tab_store_pic
        )
        // With three pages the limit is 2, so every tab stays alive beside the current one.
        viewPager.offscreenPageLimit = pages.size - 1
        // The current page is read before the new adapter is set and put back after it, so a
        // reload keeps the user on the same tab.
        val current = viewPager.currentItem
        // A state adapter drops the pages of the one before, so the new pages keep their new arguments.
        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int) = pages[position].first
            override fun getCount() = pages.size
            override fun getPageTitle(position: Int): CharSequence = getString(pages[position].second)
        }
        // setupWithViewPager builds the tabs from getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
        viewPager.currentItem = current
    }

    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else super.onOptionsItemSelected(item)

    override fun onDestroy() {
        super.onDestroy()
        call?.cancel()
    }

    /** The merchant's goods ("activities"): open, like and comment. */
    class ActivityFragment : MerchantPageFragment<Goods>() {
        /**
         * items holds the rows behind list, and call exposes the base class's request list under
         * another name.
         */
        val items: MutableList<Goods> = mutableListOf()
        val call: MutableList<Call<*>>
            get() = calls
        /**
         * Created in onCreate, before onViewCreated reads listAdapter.
         */
        lateinit var activityAdapter: ActivityAdapter
        override val list get() = items
        override val listAdapter get() = activityAdapter

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            activityAdapter = ActivityAdapter()
            // The handlers given here open the tapped goods with WebViewActivity.start, for a row
            // tap and for a comment tap alike. Likes go to ActivityLikeClickHandler with this
            // fragment.
            ActivityOnClickItemReference(activityAdapter).onClickItem = { WebViewActivity.start(requireContext(), it) }
            ActivityOnClickLikeReference(activityAdapter).onClickLike = ActivityLikeClickHandler(this)
            // Comments on goods live on the goods page, so the comment action opens it as well.
            ActivityOnClickCommentReference(activityAdapter).onClickComment = { WebViewActivity.start(requireContext(), it) }
        }

        /**
         * Asks for ten of the owner's goods per page, with the audit_status and status filters as
         * listed.
         */
        override fun loadPage(): Call<*> {
            val map = mutableMapOf(
                "page" to page.toString(),
                "page_size" to "10",
                "audit_status" to "1",
                "status" to "!=,1",
                "user_id" to userId
            )
            // is_show_like is added only when a user is signed in, and the isLike it yields then
            // colours the like icon in bind.
            User.self?.let { map["is_show_like"] = "1" }
            return Goods.load(map) { success, goods, msg -> handle(success, goods, msg) }
        }

        inner class ActivityAdapter : RecyclerView.Adapter<ActivityAdapter.ViewHolder>() {
            /**
             * Hooks for a row's item, like and comment taps, set by the fragment's onCreate.
             */
            var onClickItem: ((Goods) -> Unit)? = null
            var onClickLike: ((Goods) -> Unit)? = null
            var onClickComment: ((Goods) -> Unit)? = null

            inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
                val adapter = this@ActivityAdapter
                /**
                 * Set by bind before the row is shown.
                 */
                lateinit var goods: Goods

                private val titleLabel: TextView
                    get() = itemView.findViewById<TextView>(R.id.titleLabel)

                private val contentLabel: TextView
                    get() = itemView.findViewById<TextView>(R.id.contentLabel)

                private val nickNameLabel: TextView
                    get() = itemView.findViewById<TextView>(R.id.nickNameLabel)

                private val timeLabel: TextView
                    get() = itemView.findViewById<TextView>(R.id.timeLabel)

                private val avatarView: ImageView
                    get() = itemView.findViewById<ImageView>(R.id.avatarView)

                private val imageView: ImageView
                    get() = itemView.findViewById<ImageView>(R.id.imageView)

                private val likeLabel: TextView
                    get() = itemView.findViewById<TextView>(R.id.likeLabel)

                private val commentLabel: TextView
                    get() = itemView.findViewById<TextView>(R.id.commentLabel)

                init {
                    itemView.setOnClickListener(ActivityItemClickListener(this))
                    likeLabel.setOnClickListener(ActivityLikeClickListener(this))
                    commentLabel.setOnClickListener(ActivityCommentClickListener(this))
                    // The comment icon never changes, so it is set once here; the like icon
                    // depends on isLike and is redrawn in bind.
                    commentLabel.startIcon(R.drawable.comments)
                    // This row shows no share or close action.
                    itemView.findViewById<View>(R.id.shareLabel).visibility = View.GONE
                    itemView.findViewById<View>(R.id.closeLabel).visibility = View.GONE
                }

                fun bind(goods: Goods) {
                    this.goods = goods
                    Glide.with(itemView).load(goods.userInfo.headImage).into(avatarView)
                    Glide.with(itemView).load(goods.cover).into(imageView)
                    nickNameLabel.text = goods.userInfo.nickName
                    // There is no date text when createTime is null; otherwise the date is shown
                    // as year-month-day.
                    timeLabel.text = goods.createTime?.let { DateFormat.format("yyyy-MM-dd", it) }
                    titleLabel.text = goods.title
                    contentLabel.text = goods.abstract
                    commentLabel.text = goods.commentCount.toString()
                    likeLabel.text = goods.likeCount.toString()
                    likeLabel.startIcon(R.drawable.like, if (goods.isLike) Color.RED else Color.GRAY)
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ViewHolder(layoutInflater.inflate(R.layout.item_goods, parent, false))

            override fun getItemCount() = items.size
            override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])
        }
    }

    /** The merchant's promotion moments: pictures, like, comments and report. */
    class SaleFragment : MerchantPageFragment<MutualItem>() {
        val items: MutableList<MutualItem> = mutableListOf()
        /**
         * saleAdapter is built with the fragment, so listAdapter is ready before onViewCreated
         * runs.
         */
        private val saleAdapter = SaleAdapter()
        override val list get() = items
        override val listAdapter get() = saleAdapter

        override fun loadPage(): Call<*> {
            // Asks for ten of the owner's promotion moments per page. The moments type comes from
            // InitialInfo and is empty when there is none.
            val map = mutableMapOf(
                "page" to page.toString(),
                "page_size" to "10",
                "status" to "0",
                "audit_status" to "1",
                "moments_type_id" to (InitialInfo.getSelf()?.businessPromotionMomentsTypeId ?: ""),
                "user_id" to userId
            )
            User.self?.let { map["is_show_like"] = "1" }
            return MutualItem.load(map) { success, data, msg -> handle(success, data, msg) }
        }

        inner class SaleAdapter : RecyclerView.Adapter<SaleAdapter.SaleViewHolder>() {
            val fragment = this@SaleFragment

            inner class SaleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
                val adapter = this@SaleAdapter
                lateinit var item: MutualItem

                private val avatarView: ImageView
                    get() = itemView.findViewById<ImageView>(R.id.avatarView)

                private val nickNameLabel: TextView
                    get() = itemView.findViewById<TextView>(R.id.nickNameLabel)

                private val timeLabel: TextView
                    get() = itemView.findViewById<TextView>(R.id.timeLabel)

                private val contentLabel: TextView
                    get() = itemView.findViewById<TextView>(R.id.contentLabel)

                private val pictureGridView: PictureGridView
                    get() = itemView.findViewById<PictureGridView>(R.id.pictureGridView)

                private val likeLabel: TextView
                    get() = itemView.findViewById<TextView>(R.id.likeLabel)

                private val commentLabel: TextView
                    get() = itemView.findViewById<TextView>(R.id.commentLabel)

                private val reportLabel: TextView
                    get() = itemView.findViewById<TextView>(R.id.reportLabel)

                init {
                    pictureGridView.clickListener = SaleImageClickHandler(this)
                    likeLabel.setOnClickListener(SaleLikeClickListener(this))
                    commentLabel.setOnClickListener(SaleCommentClickListener(this))
                    reportLabel.setOnClickListener(SaleReportClickListener(this))
                    // The comment and report icons are fixed, so only the like icon is redrawn in
                    // bind, since its tint follows isLike.
                    commentLabel.startIcon(R.drawable.comments)
                    reportLabel.startIcon(R.drawable.report)
                }

                fun bind(item: MutualItem) {
                    this.item = item
                    Glide.with(itemView).load(item.userInfo?.headImage).into(avatarView)
                    nickNameLabel.text = item.userInfo?.nickName
                    timeLabel.text = DateFormat.format("yyyy-MM-dd", item.createTime)
                    contentLabel.text = item.content
                    // Pictures first; a video shows its cover with the play icon.
                    pictureGridView.showVideoIcon = item.image.isEmpty() && item.video.isNotEmpty()
                    // No images and two videos give the two covers with the play icon. One image
                    // and a video give only the image, with no icon. Neither gives an empty grid.
                    pictureGridView.images = if (item.image.isNotEmpty()) item.image.map { it.url } else item.video.map { it.imageUrl }
                    commentLabel.text = item.commentCount.toString()
                    likeLabel.text = item.likeCount.toString()
                    likeLabel.startIcon(R.drawable.like, if (item.isLike) Color.RED else Color.GRAY)
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                SaleViewHolder(layoutInflater.inflate(R.layout.item_mutual, parent, false))

            override fun getItemCount() = items.size
            override fun onBindViewHolder(holder: SaleViewHolder, position: Int) = holder.bind(items[position])
        }
    }

    /** The environment pictures in rows; a tap previews them from that picture on. */
    class StorePicFragment : Fragment() {
        /**
         * Filled from the "env" argument in onCreate; without it, it stays null and no pictures
         * are added.
         */
        var picList: List<MerchantInfo.Env>? = null
        lateinit var rootView: FlexboxLayout

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            arguments?.getParcelableArrayList<MerchantInfo.Env>("env")?.let { picList = it }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val view = inflater.inflate(R.layout.fragment_store_pic, container, false)
            StorePicRootViewReference(this).rootView = view.findViewById(R.id.storePicLayout)
            // A third of the screen width makes square tiles, for example 360px on a 1080px
            // screen, three to a screen-wide row.
            val itemWidth = resources.displayMetrics.widthPixels / 3
            picList?.forEachIndexed { index, env ->
                rootView.addView(ImageView(inflater.context).apply {
                    layoutParams = FlexboxLayout.LayoutParams(itemWidth, itemWidth)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setTag(R.id.position, index)
                    Glide.with(this@StorePicFragment).load(env.imageUrl).into(this)
                    setOnClickListener(StorePicClickListener(this, index, env, this@StorePicFragment, itemWidth))
                })
            }
            return view
        }
    }

    companion object {
        /**
         * onStart reads businessId to load the merchant.
         */
        fun start(context: Context, businessId: String) {
            context.startActivity(Intent(context, MerchantActivity::class.java).putExtra("businessId", businessId))
        }
    }
}
