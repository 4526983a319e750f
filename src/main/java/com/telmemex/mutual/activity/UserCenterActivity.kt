/*
 * Shows a user's profile header and, below it, that user's moments, filling contentLayout in one
 * of two ways. For another user it adds MutualListFragment once; after recreation the fragment
 * manager restores it. For oneself it inflates a refresh list into contentLayout and drives it
 * with ItemAdapter, loadMoments and removeItem. The header comes from User.getUserInfo in
 * onResume, and showUser stores the result in user, which toggleFollow reads to choose between
 * follow and unfollow. The field call tracks only the moments request and is cancelled in
 * onDestroy.
 */
package com.telmemex.mutual.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.telmemex.mutual.R
import com.telmemex.mutual.dialog.MutualItemOptionsDialog
import com.telmemex.mutual.extention.genderDrawableRes
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.fragment.MutualListFragment
import com.telmemex.mutual.model.MutualItem
import com.telmemex.mutual.model.User
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call

/**
 * Profile of the user given by the "userId" extra (the signed-in user when absent). Another user's
 * approved moments come from MutualListFragment; one's own moments list every status with options.
 */
class UserCenterActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any other use; isSelf and every request depend on it.
     */
    private lateinit var userId: String
    /**
     * Null until the first profile load succeeds, and toggleFollow does nothing while it is null.
     */
    private var user: User? = null
    private var call: Call<*>? = null
    private val items = mutableListOf<MutualItem>()
    private lateinit var adapter: ItemAdapter
    /**
     * The next moments page, starting at 1. Pull-to-refresh resets it, and each successful load
     * advances it.
     */
    private var page = 1

    /**
     * Compared with the signed-in user on every read, so with nobody signed in it is false.
     */
    private val isSelf: Boolean
        get() = userId == User.self?.userId

    private val avatarView: CircleImageView
        get() = findViewById<CircleImageView>(R.id.avatarView)

    private val nickNameLabel: TextView
        get() = findViewById<TextView>(R.id.nickNameLabel)

    private val genderView: ImageView
        get() = findViewById<ImageView>(R.id.genderView)

    private val introductionLabel: TextView
        get() = findViewById<TextView>(R.id.introductionLabel)

    private val followCountLabel: TextView
        get() = findViewById<TextView>(R.id.followCountLabel)

    private val fansCountLabel: TextView
        get() = findViewById<TextView>(R.id.fansCountLabel)

    private val followButton: Button
        get() = findViewById<Button>(R.id.followButton)

    private val refreshLayout: SwipeRefreshLayout
        get() = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)

    private val recyclerView: SwipeRecyclerView
        get() = findViewById<SwipeRecyclerView>(R.id.recyclerView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra (or with a null one) the center shows the signed-in user.
        userId = intent.getStringExtra("userId") ?: User.self?.userId ?: return finish()
        // This is reached only with a userId. When neither the extra nor a signed-in user exists,
        // the activity finishes before any view is set.
        setContentView(R.layout.activity_user_center)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        followCountLabel.setOnClickListener { openList(FollowActivity::class.java, R.string.title_follows) }
        fansCountLabel.setOnClickListener { openList(FansActivity::class.java, R.string.title_fans) }
        followButton.setOnClickListener { toggleFollow() }
        // The list layout must be inflated into contentLayout before setupOwnMoments looks up
        // refreshLayout and recyclerView.
        if (isSelf) {
            followButton.visibility = View.GONE
            layoutInflater.inflate(R.layout.fragment_refresh_recycle, findViewById(R.id.contentLayout))
            setupOwnMoments()
        } else if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.contentLayout, MutualListFragment(userId = userId))
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every return, so counts changed on the follows or fans lists show up.
        loadUser()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else super.onOptionsItemSelected(item)

    override fun onDestroy() {
        super.onDestroy()
        call?.cancel()
    }

    private fun loadUser() {
        // A failure only shows a toast, and the header keeps whatever it showed before.
        User.getUserInfo(userId) { success, data, msg ->
            if (success && data != null) showUser(data) else toast(msg)
        }
    }

    private fun showUser(user: User) {
        this.user = user
        title = user.nickName
        Glide.with(this).load(user.headImage).into(avatarView)
        nickNameLabel.text = user.nickName
        genderView.setImageResource(user.sex.genderDrawableRes())
        introductionLabel.text = user.introduction
        followCountLabel.text = getString(R.string.follow_count, user.followUserCount)
        fansCountLabel.text = getString(R.string.fans_count, user.fansUserCount)
        // The label follows the server's isFollow, the same value toggleFollow reads to pick the
        // request.
        followButton.setText(if (user.isFollow) R.string.action_unfollow else R.string.action_follow)
    }

    /**
     * One's own lists are opened without "userId", so they show their actions.
     */
    private fun openList(activity: Class<*>, titleRes: Int) {
        startActivity(Intent(this, activity).apply {
            // For another user the lists get that user's id. For example, tapping the fans count
            // on someone else's page opens FansActivity with their id.
            if (!isSelf) putExtra("userId", userId)
            putExtra("title", getString(titleRes))
        })
    }

    private fun toggleFollow() {
        val user = user ?: return
        // Without a signed-in user, the tap opens LoginActivity instead of sending a request.
        val self = User.self ?: return startActivity(Intent(this, LoginActivity::class.java))
        // Shared by follow and unfollow. On success, loadUser refreshes the counts and the button
        // label.
        val callback = { success: Boolean, _: Any?, msg: String ->
            hideIndicator()
            if (success) loadUser()
            toast(msg)
        }
        showIndicator()
        if (user.isFollow) self.unFollow(userId, callback) else self.follow(userId, callback)
    }

    private fun setupOwnMoments() {
        adapter = ItemAdapter(this, items)
        // The options dialog gets removeItem as its callback, so an item it removes also leaves
        // the list here.
        adapter.onClickOptions = { item ->
            MutualItemOptionsDialog(item) { removeItem(item) }.show(supportFragmentManager, "options")
        }
        adapter.onClickDelete = { item ->
            showIndicator()
            item.delete { success, _, msg ->
                hideIndicator()
                if (success) removeItem(item)
                toast(msg)
            }
        }
        // Clears the list and restarts from page 1. The removal is notified before loading, so the
        // adapter's count matches items.
        refreshLayout.setOnRefreshListener {
            val itemCount = items.size
            items.clear()
            adapter.notifyItemRangeRemoved(0, itemCount)
            page = 1
            loadMoments()
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.useDefaultLoadMore()
        recyclerView.setLoadMoreListener { loadMoments() }
        recyclerView.adapter = adapter
        loadMoments()
    }

    /**
     * Every status and audit status of one's own moments: no status filter is sent.
     */
    private fun loadMoments() {
        refreshLayout.isRefreshing = true
        // page_size is 10 and page advances after each success, so after two pages items holds up
        // to 20 entries and page is 3.
        val params = mapOf("page" to "$page", "page_size" to "10", "user_id" to userId, "is_show_like" to "1")
        call = MutualItem.load(params) { success, wrapper, msg ->
            refreshLayout.isRefreshing = false
            // On failure page stays as it was and the error goes to the load-more footer, so a
            // retry asks for the same page.
            if (success) {
                if (wrapper != null) {
                    val itemCount = items.size
                    items.addAll(wrapper.list)
                    // page++ compares the old value, so the first page redraws everything and
                    // later pages insert only the new range.
                    if (page++ == 1) adapter.notifyDataSetChanged()
                    else adapter.notifyItemRangeInserted(itemCount, wrapper.list.size)
                    // Load more stays enabled while total exceeds what is loaded. For example,
                    // with total 25 it stays on after 20 items and turns off after 25.
                    recyclerView.loadMoreFinish(items.isEmpty(), wrapper.total > items.size)
                }
            } else recyclerView.loadMoreError(1, msg)
        }
    }

    private fun removeItem(item: MutualItem) {
        // indexOf goes by MutualItem equality. An item that is already gone gives -1 and nothing
        // changes, so a second removal of the same item is ignored.
        val index = items.indexOf(item)
        if (index < 0) return
        items.removeAt(index)
        adapter.notifyItemRemoved(index)
    }
}
