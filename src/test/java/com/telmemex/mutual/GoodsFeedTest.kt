/*
 * Tests one goods type's feed fragment inside a bare activity. Rows wait until they are laid out
 * before being read. The tests cover the type-filtered list and its query, toggling likes, banner
 * and merchant-strip navigation, and the not-interested dialog, whose effect shows only after a
 * new fragment reloads the list. The last part also checks that removing the fragment stops the
 * banner from paging.
 */
package com.telmemex.mutual

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.telmemex.mutual.activity.SearchMerchantActivity
import com.telmemex.mutual.activity.WebViewActivity
import com.telmemex.mutual.fragment.GoodsChildFragment
import com.telmemex.mutual.model.GoodsType
import com.telmemex.mutual.view.BannerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The goods feed of one goods type (GoodsChildFragment), hosted as MainActivity's tabs host it. */
class GoodsFeedTest : AppTest() {
    /**
     * The gt1 id is what the feed sends as good_advice_press_type_id.
     */
    private val food = GoodsType("Food", 1, "gt1")

    private fun host(fragment: GoodsChildFragment): AppCompatActivity =
        Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().apply {
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
            // host returns only after the first page has loaded, so every test starts with rows.
            waitUntil { fragment.goodsList.isNotEmpty() }
        }

    /**
     * Waits until the row at that position has a view holder, meaning it is laid out, before
     * returning its view.
     */
    private fun RecyclerView.row(position: Int): android.view.View {
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun feedListsItsTypeWithBannerMerchantsAndLikes() {
        signIn()
        val fragment = GoodsChildFragment(food)
        val activity = host(fragment)
        // Approved, open goods of this type only, top first; the first page asked for with the type.
        assertEquals(listOf("g1", "g2"), fragment.goodsList.map { it.goodAdvicePressId })
        val query = backend.lastRequest("GET client/v1/good_advice_press")!!
        assertEquals("gt1", query["good_advice_press_type_id"].asString)
        // The page number is sent as a string and starts at 1.
        assertEquals("1", query["page"].asString)

        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Looks the label up again on each call, since the row can be rebound after a like.
        fun likes() = list.row(0).findViewById<TextView>(R.id.likeLabel)
        // Each click flips the like, taking the count from 0 to 1 and back to 0.
        likes().performClick()
        waitUntil { likes().text.toString() == "1" }
        likes().performClick()
        waitUntil { likes().text.toString() == "0" }

        // The BannerView's first child is its ViewPager.
        val pager = activity.findViewById<BannerView<*>>(R.id.bannerView).getChildAt(0) as ViewPager
        waitUntil { pager.childCount > 0 }
        pager.getChildAt(0).performClick()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        // The WebViewActivity url is the backend host followed by the banner's path.
        assertEquals(backend.host() + "/h5/activity/1", page.getStringExtra("url"))

        // The strip holds this type's top merchants; the arrow searches among all of the type.
        val strip = activity.findViewById<RecyclerView>(R.id.merchantRecycleView)
        // The strip holds exactly one merchant for this type.
        assertEquals("Alice's Kitchen", strip.row(0).findViewById<TextView>(R.id.nameLabel).text.toString())
        assertEquals(1, strip.adapter!!.itemCount)
        activity.findViewById<android.view.View>(R.id.rightArrow).performClick()
        val search = shadowOf(activity).nextStartedActivity
        assertEquals(SearchMerchantActivity::class.java.name, search.component!!.className)
        // The search screen gets the whole GoodsType as a parcelable, and its id is gt1.
        assertEquals("gt1", search.getParcelableExtra<GoodsType>("type")!!.goodAdvicePressTypeId)
    }

    @Test
    fun notInterestedGoodsIsGoneOnReload() {
        signIn()
        val list = host(GoodsChildFragment(food)).findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolls the row into view, taps its close label, picks the reason at index if one is
        // given, and confirms.
        fun confirmClose(position: Int, index: Int?) {
            list.scrollToPosition(position)
            list.row(position).findViewById<TextView>(R.id.closeLabel).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            index?.let { dialog.listView.performItemClick(null, it, 0) }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Picks the first reason for row 0.
        confirmClose(0, 0)
        // Waits until the unlike request has reached the backend.
        waitUntil { backend.lastRequest("DELETE client/v1/unlike/good_advice_press") != null }
        // A dialog confirmed without a choice does nothing, whatever the one before chose.
        confirmClose(1, null)
        // Gives any request from the second dialog time to arrive before the reload.
        settle()

        val reloaded = GoodsChildFragment(food)
        val activity = host(reloaded)
        // Only g2 is left, so g1 was hidden and the dialog with no choice changed nothing.
        assertEquals(listOf("g2"), reloaded.goodsList.map { it.goodAdvicePressId })

        // Closed before its autoplay begins, the banner pages on no more.
        val pager = activity.findViewById<BannerView<*>>(R.id.bannerView).getChildAt(0) as ViewPager
        // Waits for both banner pages.
        waitUntil { pager.adapter!!.count == 2 }
        val shown = pager.currentItem
        activity.supportFragmentManager.beginTransaction().remove(reloaded).commitNow()
        // Runs 4 s of looper time, during which a running autoplay would have changed the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(shown, pager.currentItem)
    }
}
