/*
 * Tests the moments feed fragments inside a bare AppCompatActivity. It checks the master's type
 * tabs built from the stub's types, the default page with its tips and rows, paging ten at a time,
 * and the load-more footer sending the user to LoginActivity after a failed load. Row counts come
 * from the list's own adapter, and the tests advance by polling until the counts or views match.
 */
package com.telmemex.mutual

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.telmemex.mutual.activity.LoginActivity
import com.telmemex.mutual.fragment.MutualListFragment
import com.telmemex.mutual.fragment.MutualMasterFragment
import com.telmemex.mutual.model.MomentType
import com.telmemex.mutual.model.MutualItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.widget.DefaultLoadMoreView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The moments feed: type tabs and a paged list per type. */
class FeedTest : AppTest() {
    /**
     * commitNow attaches the fragment synchronously, so requireView and findViewById work as soon
     * as host returns.
     */
    private fun host(fragment: Fragment): AppCompatActivity =
        Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().apply {
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        }

    /**
     * Counts originAdapter's items, or 0 while no adapter is set yet.
     */
    private fun rows(fragment: Fragment) =
        fragment.requireView().findViewById<SwipeRecyclerView>(R.id.recyclerView).originAdapter?.itemCount ?: 0

    /**
     * Only the type id is filled in, which is what the list and post calls use here.
     */
    private fun type(id: String) = MomentType().apply { momentsTypeId = id }

    @Test
    fun typeTabsOpenTheDefaultTypeWithItsTipsAndMoments() {
        val master = MutualMasterFragment()
        val activity = host(master)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        // The four tabs come from the stub's moment types.
        waitUntil { tabs.tabCount == 4 }
        // The type with sort -1 is the one shown.
        val current = activity.findViewById<ViewPager>(R.id.viewPager).currentItem
        assertEquals("Neighbours", tabs.getTabAt(current)!!.text)
        // android:switcher:<pager id>:<position> is the tag FragmentPagerAdapter gives its pages,
        // so this finds the page on screen.
        val page = master.childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$current")!!
        waitUntil { rows(page) == 3 }
        assertEquals("News and questions from around the block.", page.requireView().findViewById<TextView>(R.id.tipsView).text.toString())
    }

    @Test
    fun listLoadsTenAtATimeAndThenTheRest() {
        signIn()
        var posted = 0
        // Eleven posts go into type mt3, and only the ones the backend accepted are counted.
        repeat(11) { MutualItem.post(type("mt3"), "Lost item $it", null, null) { ok, _, _ -> if (ok) posted++ } }
        waitUntil { posted == 11 }
        val fragment = MutualListFragment(type("mt3"))
        val activity = host(fragment)
        // The first page stops at ten, even though more exist.
        waitUntil { rows(fragment) == 10 }
        val list = activity.findViewById<SwipeRecyclerView>(R.id.recyclerView)
        // The user drags the list to its end.
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING)
        // adapter is the wrapped adapter, so its last position is the true bottom of the list.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // The second page brings in the remaining rows.
        waitUntil { rows(fragment) == 12 }
    }

    @Test
    fun footerOpensLoginAfterAFailedLoad() {
        signIn()
        // Expires the tokens before the list opens its first request.
        backend.expireTokens()
        val fragment = MutualListFragment(type("mt1"))
        val activity = host(fragment)
        val list = activity.findViewById<SwipeRecyclerView>(R.id.recyclerView)
        waitUntil { backend.lastRequest("GET client/v1/moments") != null }
        // Waits for the load-more footer view to be laid out in the list.
        waitUntil { (0 until list.childCount).any { list.getChildAt(it) is DefaultLoadMoreView } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it is DefaultLoadMoreView }.performClick()
        // A click on the footer after the failed load starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
