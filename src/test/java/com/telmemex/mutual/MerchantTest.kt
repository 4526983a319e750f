/*
 * Tests merchant pages against the stub data. It covers opening a merchant from the goods feed
 * with its goods, sales and picture tabs, liking and opening goods, searching by name, and an
 * owner's full edit. In that edit, a place picked on the map and newly uploaded pictures are
 * saved, then read back both through MerchantInfo and on the resumed merchant page. Results from
 * started activities are handed back by hand with receiveResult, and the test waits between steps
 * until uploads and saves complete.
 */
package com.telmemex.mutual

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.google.android.flexbox.FlexboxLayout
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.telmemex.mutual.activity.EditMerchantActivity
import com.telmemex.mutual.activity.MerchantActivity
import com.telmemex.mutual.activity.PickOnMapActivity
import com.telmemex.mutual.activity.SearchMerchantActivity
import com.telmemex.mutual.activity.WebViewActivity
import com.telmemex.mutual.fragment.GoodsChildFragment
import com.telmemex.mutual.model.GoodsType
import com.telmemex.mutual.model.MerchantInfo
import com.telmemex.mutual.model.User
import com.telmemex.mutual.view.UploadLogoView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class MerchantTest : AppTest() {
    private val food = GoodsType("Food", 1, "gt1")

    /**
     * Returns only once StorePicFragment is attached, which marks the merchant's tabs as built.
     */
    private fun openMerchant(businessId: String): ActivityController<MerchantActivity> {
        val intent = Intent(App.context, MerchantActivity::class.java).putExtra("businessId", businessId)
        return Robolectric.buildActivity(MerchantActivity::class.java, intent).setup().also { page ->
            waitUntil { page.get().supportFragmentManager.fragments.any { it is MerchantActivity.StorePicFragment } }
        }
    }

    private fun RecyclerView.row(position: Int): View {
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Finds the one attached fragment of type F; single throws if there are none or several.
     */
    private inline fun <reified F> FragmentActivity.tab(): F = supportFragmentManager.fragments.filterIsInstance<F>().single()

    @Test
    fun merchantOpensFromGoodsFeedWithItsThreeTabs() {
        signIn()
        loadInitialInfo()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, GoodsChildFragment(food)).commitNow()
        // Tapping the first merchant in the strip starts MerchantActivity.
        host.findViewById<RecyclerView>(R.id.merchantRecycleView).row(0).performClick()
        val started = shadowOf(host).nextStartedActivity
        assertEquals(MerchantActivity::class.java.name, started.component!!.className)

        val merchant = Robolectric.buildActivity(MerchantActivity::class.java, started).setup().get()
        waitUntil { merchant.findViewById<TextView>(R.id.nameLabel).text == "Alice's Kitchen" }
        // Waits until both the goods tab and the sales tab hold items.
        waitUntil { merchant.tab<MerchantActivity.ActivityFragment>().items.isNotEmpty() && merchant.tab<MerchantActivity.SaleFragment>().items.isNotEmpty() }
        assertEquals("Open 08:00 - 21:00", merchant.findViewById<TextView>(R.id.hoursLabel).text.toString())
        // The edit button stays hidden for a user who does not own the merchant.
        assertEquals(View.GONE, merchant.findViewById<View>(R.id.editButton).visibility)
        // Only the owner's goods, only the owner's moments of the promotion type, and the two pictures.
        assertEquals(listOf("g1"), merchant.tab<MerchantActivity.ActivityFragment>().items.map { it.goodAdvicePressId })
        assertEquals(listOf("m9"), merchant.tab<MerchantActivity.SaleFragment>().items.map { it.momentsId })
        // Each store picture is one child of the fragment's root view.
        assertEquals(2, merchant.tab<MerchantActivity.StorePicFragment>().rootView.childCount)
    }

    @Test
    fun activityTabLikesAndOpensGoods() {
        signIn()
        val merchant = openMerchant("b1").get()
        val fragment = merchant.tab<MerchantActivity.ActivityFragment>()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        fun likeLabel() = list.row(0).findViewById<TextView>(R.id.likeLabel)
        // Each click flips the like, from 0 to 1 with isLike set, and back to 0.
        assertEquals("0", likeLabel().text.toString())
        likeLabel().performClick()
        waitUntil { likeLabel().text.toString() == "1" }
        assertTrue(fragment.items[0].isLike)
        likeLabel().performClick()
        waitUntil { likeLabel().text.toString() == "0" }
        // The row and its comment action open the goods page.
        list.row(0).performClick()
        // Tapping the row opens the goods page, with the goods title passed as an extra.
        assertEquals("Best dumplings in town", shadowOf(merchant).nextStartedActivity.getStringExtra("title"))
        list.row(0).findViewById<View>(R.id.commentLabel).performClick()
        assertEquals(WebViewActivity::class.java.name, shadowOf(merchant).nextStartedActivity.component!!.className)
    }

    @Test
    fun searchByNameListsOnlyMatchingMerchants() {
        val intent = Intent(App.context, SearchMerchantActivity::class.java).putExtra("type", food)
        val search = Robolectric.buildActivity(SearchMerchantActivity::class.java, intent).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        // Only rows currently laid out are read, collected into a set so order does not matter.
        fun names() = list.children.mapNotNull { it.findViewById<TextView>(R.id.nameLabel)?.text?.toString() }.toSet()
        waitUntil { names() == setOf("Alice's Kitchen", "Dan's Bakery") }
        search.findViewById<EditText>(R.id.nameField).setText("bak")
        search.findViewById<View>(R.id.searchButton).performClick()
        // The text bak keeps only Dan's Bakery, so the name match ignores case.
        waitUntil { names() == setOf("Dan's Bakery") }
        list.row(0).performClick()
        // The row passes the merchant id b3 to the screen it starts.
        assertEquals("b3", shadowOf(search).nextStartedActivity.getStringExtra("businessId"))
    }

    @Test
    fun ownerEditsMerchantWithPickedPlaceAndNewPicture() {
        // Signs in with a seeded account that owns b1, rather than the new account signIn would
        // create.
        User.loginBy("13800000001", "alice123") { _, _, _ -> }
        waitUntil { App.sf.contains("token") }
        User.refreshSelfInfo()
        waitUntil { User.self != null }
        loadInitialInfo()
        val page = openMerchant("b1")
        val merchant = page.get()
        val editButton = merchant.findViewById<View>(R.id.editButton)
        waitUntil { editButton.visibility == View.VISIBLE }
        editButton.performClick()
        // A rotation makes the edit screen again, with the same merchant.
        val edit = Robolectric.buildActivity(EditMerchantActivity::class.java, shadowOf(merchant).nextStartedActivity).setup().recreate().get()
        // Pauses and stops the merchant page, as if the edit screen covered it.
        page.pause().stop()
        assertEquals("Alice's Kitchen", edit.findViewById<EditText>(R.id.storeNameField).text.toString())

        // The address comes from PickOnMapActivity: a failed search shows its code, a found place is chosen.
        val now = SystemClock.uptimeMillis()
        // The address field reacts to a touch release, not a click, and starts PickOnMapActivity
        // for a result.
        edit.findViewById<View>(R.id.storeAddressField).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val pickIntent = shadowOf(edit).nextStartedActivityForResult
        val pick = Robolectric.buildActivity(PickOnMapActivity::class.java, pickIntent.intent).setup().get()
        // A null result with an error code shows a toast that includes the code.
        pick.onPoiSearched(null, 1806)
        assertEquals("Place search failed (1806)", ShadowToast.getTextOfLatestToast())
        val pois = arrayListOf(PoiItem("p1", LatLonPoint(30.1, 120.1), "Pine Mall", "5 Pine Road"), PoiItem("p2", LatLonPoint(31.25, 121.5), "Elm Plaza", "9 Elm Street"))
        pick.onPoiSearched(PoiResult.createPagedResult(PoiSearch.Query("Elm", "", ""), null, null, null, 20, 1, pois), 1000)
        // Choosing the second place sets RESULT_OK with that place.
        pick.findViewById<RecyclerView>(R.id.recycleView).row(1).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(pick).resultCode)
        // The result is handed to the edit screen by hand, since Robolectric does not return
        // results by itself.
        shadowOf(edit).receiveResult(pickIntent.intent, Activity.RESULT_OK, shadowOf(pick).resultIntent)
        // The address shown is the place name, a space, then its street address.
        waitUntil { edit.findViewById<EditText>(R.id.storeAddressField).text.toString() == "Elm Plaza 9 Elm Street" }

        // A new environment picture is picked into the empty slot and uploaded.
        val envContainer = edit.findViewById<FlexboxLayout>(R.id.envContainer)
        // The third child is the empty slot, after the merchant's two existing pictures.
        val slot = envContainer.getChildAt(2) as UploadLogoView
        slot.findViewById<View>(R.id.addButton).performClick()
        val picker = shadowOf(edit).nextStartedActivityForResult
        val file = File.createTempFile("env", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // putIntentResult builds the same result intent the picker would return, here pointing at
        // a three-byte temporary file.
        val picked = PictureSelector.putIntentResult(arrayListOf(LocalMedia().apply { path = file.path }))
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        // url is set only once the upload has finished.
        waitUntil { slot.url != null }
        // A new logo leaves the one empty slot as it is.
        val logo = edit.findViewById<UploadLogoView>(R.id.logoView)
        logo.findViewById<View>(R.id.removeButton).performClick()
        logo.findViewById<View>(R.id.addButton).performClick()
        shadowOf(edit).receiveResult(shadowOf(edit).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
        waitUntil { logo.url != null }
        // Four children: the two old pictures, the new one and one empty slot.
        assertEquals(4, envContainer.childCount)

        edit.findViewById<EditText>(R.id.storeNameField).setText("Alice's New Kitchen")
        // Tapped twice, the screen sends each picture once each time.
        repeat(2) { edit.findViewById<View>(R.id.updateButton).performClick() }
        waitUntil { edit.isFinishing }
        settle()
        val env = backend.lastRequest("POST client/v1/business/env")!!.getAsJsonArray("envs")
        // The saved request lists three pictures: the two old ones and the new one.
        assertEquals(3, env.size())
        var info: MerchantInfo? = null
        MerchantInfo.getInfo("b1") { _, data, _ -> info = data }
        waitUntil { info != null }
        assertEquals("Alice's New Kitchen", info!!.business.name)
        assertEquals("Elm Plaza 9 Elm Street", info!!.business.address)
        // The latitude saved is that of the chosen second place.
        assertEquals("31.25", info!!.business.latitude)
        // The picture after the first two is the one just uploaded.
        assertEquals(listOf(env[2].asJsonObject["url"].asString), info!!.env.drop(2).map { it.imageUrl })
        // Back in front, the merchant page shows what was saved.
        page.restart().resume()
        waitUntil { merchant.findViewById<TextView>(R.id.nameLabel).text == "Alice's New Kitchen" }
        // The picture tab now shows three pictures.
        assertEquals(3, merchant.tab<MerchantActivity.StorePicFragment>().rootView.childCount)
    }
}
