/*
 * Provides bottom-tab navigation and the goods page. Every tab change goes through selectTab.
 * Content tabs swap kept fragments in R.id.container through showFragment, while the publish and
 * me tabs open a dialog or an activity and then reselect currentTab. A local "unread-count"
 * broadcast drives the badge on the messages tab. onCreate also starts the initial info refresh,
 * the self info refresh with IM login, and the offline push registration. GoodsMasterFragment
 * loads the goods types once and pages through one child fragment per type.
 */
package com.telmemex.mutual.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.telmemex.mutual.R
import com.telmemex.mutual.dialog.PublishDialog
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.fragment.GoodsChildFragment
import com.telmemex.mutual.fragment.MessageFragment
import com.telmemex.mutual.fragment.MutualMasterFragment
import com.telmemex.mutual.model.GoodsType
import com.telmemex.mutual.model.InitialInfo
import com.telmemex.mutual.model.User
import com.telmemex.mutual.tim.ThirdPushManager

private const val TAG = "MainActivity"

/**
 * Launcher: bottom tabs for moments, goods, publish, messages and the user's own page. The publish
 * and "me" tabs only start a screen (or LoginActivity while nobody is signed in) and return to
 * the tab shown before.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * These positions must match the order in which onCreate adds the five tab titles.
         */
        const val TAB_MOMENTS = 0
        const val TAB_GOODS = 1
        const val TAB_PUBLISH = 2
        const val TAB_MESSAGES = 3
        const val TAB_ME = 4
    }

    /**
     * The content tab now shown; the action tabs select it again after starting their screen.
     */
    private var currentTab = TAB_MOMENTS

    private val bottomTabs: TabLayout
        get() = findViewById<TabLayout>(R.id.bottomTabs)

    /**
     * IM.login broadcasts the unread total once IM is logged in.
     */
    private val unreadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A missing extra counts as 0, which hides the badge instead of showing zero.
            val count = intent.getIntExtra("count", 0)
            bottomTabs.getTabAt(TAB_MESSAGES)?.orCreateBadge?.apply {
                number = count
                isVisible = count > 0
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        listOf(R.string.tab_moments, R.string.tab_goods, R.string.tab_publish, R.string.tab_messages, R.string.tab_me)
            .forEach { bottomTabs.addTab(bottomTabs.newTab().setText(it), false) }
        bottomTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = selectTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Registered before the IM login below can answer.
        LocalBroadcastManager.getInstance(this).registerReceiver(unreadReceiver, IntentFilter("unread-count"))
        // This select happens after the listener is attached, so it goes through selectTab and
        // shows the moments fragment.
        bottomTabs.getTabAt(TAB_MOMENTS)?.select()

        InitialInfo.refreshInitialInfo()
        User.refreshSelfInfo(loginIM = true)
        ThirdPushManager.registerOfflinePush()
    }

    private fun selectTab(position: Int) {
        when (position) {
            TAB_PUBLISH -> {
                if (User.self != null) PublishDialog().show(supportFragmentManager, "publish")
                else startActivity(Intent(this, LoginActivity::class.java))
                // Reselecting currentTab fires onTabSelected again. For example, from goods (1),
                // tapping publish (2) opens the dialog, then tab 1 is reselected and
                // showFragment(1) shows the existing "tab1" fragment.
                bottomTabs.getTabAt(currentTab)?.select()
            }
            TAB_ME -> {
                User.self?.also {
                    startActivity(Intent(this, UserCenterActivity::class.java).putExtra("userId", it.userId))
                } ?: startActivity(Intent(this, LoginActivity::class.java))
                bottomTabs.getTabAt(currentTab)?.select()
            }
            else -> {
                currentTab = position
                showFragment(position)
            }
        }
    }

    /**
     * Each content tab keeps its fragment; the others are hidden, not removed.
     */
    private fun showFragment(position: Int) {
        // Only fragments whose tag starts with "tab" are hidden, so the "publish" dialog fragment
        // is left alone.
        val tag = "tab$position"
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.filter { it.tag?.startsWith("tab") == true && it.tag != tag }
            .forEach { transaction.hide(it) }
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        if (fragment != null) {
            transaction.show(fragment)
        } else {
            // Only positions 0, 1 and 3 reach this branch, and 0 falls through to
            // MutualMasterFragment.
            val newFragment = when (position) {
                TAB_GOODS -> GoodsMasterFragment()
                TAB_MESSAGES -> MessageFragment()
                else -> MutualMasterFragment()
            }
            transaction.add(R.id.container, newFragment, tag)
        }
        // commitNow applies the transaction at once, so the next findFragmentByTag for this tag
        // finds the fragment instead of adding a second one.
        transaction.commitNow()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the receiver registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadReceiver)
    }
}

/**
 * Goods-type tabs, one GoodsChildFragment per type.
 */
class GoodsMasterFragment : Fragment() {
    /**
     * The list is held by the fragment, not by its view, so it survives the view being recreated
     * and is fetched only while empty.
     */
    private val types: MutableList<GoodsType> = mutableListOf()

    private lateinit var pagerAdapter: FragmentPagerAdapter

    /**
     * The view is looked up on each access, which is valid only while the fragment's view exists.
     */
    private val viewPager: ViewPager
        get() = requireView().findViewById<ViewPager>(R.id.viewPager)

    private val tabLayout: TabLayout
        get() = requireView().findViewById<TabLayout>(R.id.tabLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is created once per fragment instance and attached to each new ViewPager in
        // onViewCreated. Only the visible page is resumed.
        pagerAdapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = GoodsChildFragment(types[position])
            override fun getCount() = types.size
            override fun getPageTitle(position: Int): CharSequence = types[position].name
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_mutual_master, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)
        // A failed fetch leaves types empty, so the next onViewCreated tries again.
        if (types.isEmpty()) {
            GoodsType.getType { success, result, message ->
                if (success) {
                    result?.list?.let { types.addAll(it) }
                    // setupWithViewPager ties the TabLayout to this adapter, so this call also
                    // rebuilds the tab titles.
                    pagerAdapter.notifyDataSetChanged()
                } else {
                    toast(message)
                }
            }
        }
    }
}
