/*
 * Hosts two reply lists in a ViewPager with a TabLayout. Position 0 is
 * ReplyMomentCommentListFragment, and every other position is ReplyGoodsCommentListFragment. The
 * sign-in check runs before setContentView, so a launch with nobody signed in never builds the
 * views.
 */
package com.telmemex.mutual.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.telmemex.mutual.R
import com.telmemex.mutual.model.User

/**
 * Replies the signed-in user received, on moments and on goods, one tab each. Opened from the
 * vendor push notifications too, so nobody being signed in sends to LoginActivity instead.
 */
class ReceivedReplyActivity : AppCompatActivity() {
    /**
     * The page count and the tab titles both come from this array, so its order must match the
     * positions in getItem.
     */
    private val titles = intArrayOf(R.string.reply_moments, R.string.reply_goods)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (User.self == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_received_reply)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setTitle(R.string.title_received_reply)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        }
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed; the other
        // page is held at STARTED.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment =
                if (position == 0) ReplyMomentCommentListFragment() else ReplyGoodsCommentListFragment()

            override fun getCount() = titles.size

            override fun getPageTitle(position: Int): CharSequence = getString(titles[position])
        }
        // setupWithViewPager builds the tabs from getPageTitle, so it must run after the adapter
        // is set.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else super.onOptionsItemSelected(item)
}
