/*
 * Covers publishing and the screens around it: the help-moment publish screen with a picture and
 * with a business promotion type, the report screen, the publish dialog's goods page, and the
 * image preview. The publish tests sign in, load initial info, then wait for the type radio group
 * to fill before any input. Results are read back from the backend's recorded requests and stored
 * reports. The picture test feeds the picker's result in through Robolectric and follows the
 * uploaded url back to the backend and into the moment list. Blank input is checked to produce a
 * toast and no request.
 */
package com.telmemex.mutual

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.telmemex.mutual.activity.ImagePreviewActivity
import com.telmemex.mutual.activity.PublishHelpActivity
import com.telmemex.mutual.activity.ReportActivity
import com.telmemex.mutual.activity.WebViewActivity
import com.telmemex.mutual.dialog.PublishDialog
import com.telmemex.mutual.model.InitialInfo
import com.telmemex.mutual.model.MomentType
import com.telmemex.mutual.model.MutualItem
import com.telmemex.mutual.model.User
import com.telmemex.mutual.rest.ListWrapper
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

class PublishTest : AppTest() {

    // Native graphics, so that Compressor really decodes and re-encodes the picture.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun helpMomentWithPictureIsUploadedAndListed() {
        signIn()
        loadInitialInfo()
        val activity = Robolectric.buildActivity(PublishHelpActivity::class.java).setup().get()
        // The type group fills asynchronously; every later step assumes at least one type is
        // present.
        waitUntil { activity.findViewById<RadioGroup>(R.id.typeGroup).childCount > 0 }
        activity.findViewById<EditText>(R.id.contentField).setText("Need a ladder")
        activity.findViewById<View>(R.id.addButton).performClick()
        // The add button starts the picker for a result, and its intent is reused below to deliver
        // the chosen media.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Noise does not shrink as PNG, so the picture is over the 2 MB from which it is compressed.
        val noise = BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB)
        // The fixed seed 1 makes the image, and so its file size, the same on every run.
        val random = Random(1)
        for (x in 0 until noise.width) for (y in 0 until noise.height) noise.setRGB(x, y, random.nextInt())
        val png = File.createTempFile("pic", ".png").also {
            it.deleteOnExit()
            ImageIO.write(noise, "png", it)
        }
        assertTrue(png.length() > 2 * 1024 * 1024)
        val media = LocalMedia().apply { path = png.absolutePath; mimeType = "image/png" }
        // receiveResult hands the activity the picker's result as if the picker had returned this
        // one LocalMedia with RESULT_OK.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(media)))
        activity.findViewById<View>(R.id.sendButton).performClick()
        // Given a longer limit than the other waits, because compression and upload happen before
        // the activity finishes.
        waitUntil(30_000) { activity.isFinishing }

        val sent = backend.lastRequest("POST client/v1/moments")!!
        // The url of the first image entry in the posted moment's body.
        val url = sent.getAsJsonArray("image")[0].asJsonObject["url"].asString
        // The backend serves the uploaded bytes back at that url: the compressed picture.
        assertTrue(java.net.URL(url).readBytes().size < png.length())
        var listed: ListWrapper<MutualItem>? = null
        // Loads the first ten moments and picks the one with the text just sent, so other moments
        // in the feed don't matter.
        MutualItem.load(mapOf("page" to "1", "page_size" to "10")) { _, data, _ -> listed = data }
        waitUntil { listed != null }
        val moment = listed!!.list.first { it.content == "Need a ladder" }
        assertEquals(listOf(url), moment.image.map { it.url })
    }

    @Test
    fun promotionTypeShowsItsTipsAndPostsAsBusiness() {
        // Alice (seed) owns a merchant, so the backend takes her promotions.
        User.loginBy("13800000001", "alice123") { _, _, _ -> }
        waitUntil { App.sf.contains("token") }
        // The returned info supplies businessPromotionMomentsTypeId, which picks the radio button
        // below.
        val info = loadInitialInfo()
        val activity = Robolectric.buildActivity(PublishHelpActivity::class.java).setup().get()
        val group = activity.findViewById<RadioGroup>(R.id.typeGroup)
        waitUntil { group.childCount > 0 }
        // Every radio child carries its MomentType as its tag; first throws if no child has the
        // promotion type id.
        val promotion = (0 until group.childCount).map { group.getChildAt(it) }
            .first { (it.tag as MomentType).momentsTypeId == info.businessPromotionMomentsTypeId }
        promotion.performClick()
        // Choosing the type must show that type's tips in the tips label.
        assertEquals((promotion.tag as MomentType).tips, activity.findViewById<TextView>(R.id.tipsLabel).text.toString())
        activity.findViewById<EditText>(R.id.contentField).setText("Half price bread")
        activity.findViewById<View>(R.id.sendButton).performClick()
        waitUntil { activity.isFinishing }
        // The posted body marks the moment as business with is_business "1".
        assertEquals("1", backend.lastRequest("POST client/v1/moments")!!["is_business"].asString)
    }

    @Test
    fun reportReachesBackendWithObjectAndType() {
        signIn()
        val activity = startReport("m-42", "moments")
        activity.findViewById<EditText>(R.id.reasonField).setText("Spam")
        activity.findViewById<View>(R.id.submitButton).performClick()
        waitUntil { activity.isFinishing }
        // The last stored report is the one just submitted.
        val report = backend.reports().last()
        assertEquals("m-42", report["object_id"].asString)
        assertEquals("moments", report["type"].asString)
        assertEquals("Spam", report["content"].asString)
    }

    @Test
    fun emptyReportOrMomentTextSendsNothing() {
        signIn()
        val report = startReport("m-1", "moments")
        // Spaces only count as empty: the screen shows the empty-reason toast, stores no report
        // and stays open.
        report.findViewById<EditText>(R.id.reasonField).setText("   ")
        report.findViewById<View>(R.id.submitButton).performClick()
        assertEquals(report.getString(R.string.report_empty_reason), ShadowToast.getTextOfLatestToast())
        assertTrue(backend.reports().isEmpty())
        assertFalse(report.isFinishing)

        // Nothing is typed at all, so sending is refused with its own toast and no moment is
        // posted.
        val publish = Robolectric.buildActivity(PublishHelpActivity::class.java).setup().get()
        waitUntil { publish.findViewById<RadioGroup>(R.id.typeGroup).childCount > 0 }
        publish.findViewById<View>(R.id.sendButton).performClick()
        assertEquals(publish.getString(R.string.publish_empty_content), ShadowToast.getTextOfLatestToast())
        assertNull(backend.lastRequest("POST client/v1/moments"))
    }

    @Test
    fun publishGoodsPageGetsStoredToken() {
        signIn()
        loadInitialInfo()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        PublishDialog().show(host.supportFragmentManager, null)
        // Idling the main looper lets the dialog fragment be added and its view created before it
        // is searched.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = host.supportFragmentManager.fragments.filterIsInstance<PublishDialog>().first()
        dialog.requireView().findViewById<View>(R.id.publishGoods).performClick()
        val intent = shadowOf(host).nextStartedActivity
        // The started intent is given to a real WebViewActivity to see which url it loads.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val token = App.sf.getString("token", null)!!
        // The expected url is the goods page base, then "home", then the stored token as a query:
        // for a token "abc" it ends in "home?token=abc".
        val expected = "${InitialInfo.getSelf()!!.htmlUrl.goodAdvicePress}home?token=$token"
        assertEquals(expected, shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun previewOpensAtGivenPictureWithItsTransitionName() {
        val intent = Intent(App.context, ImagePreviewActivity::class.java)
            .putExtra("images", arrayOf("http://127.0.0.1/a.png", "http://127.0.0.1/b.png", "http://127.0.0.1/c.png"))
            .putExtra("currentPosition", 2)
        val pager = Robolectric.buildActivity(ImagePreviewActivity::class.java, intent).setup().get()
            .findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(2, pager.currentItem)
        // The page at position 2 carries the transition name "2", its position as text; only pages
        // the pager has created are children, so any() scans those.
        assertTrue((0 until pager.childCount).any { pager.getChildAt(it).transitionName == "2" })
    }

    /**
     * Builds ReportActivity with the objectId and type extras and runs it through setup, so the
     * screen is shown and ready for input.
     */
    private fun startReport(objectId: String, type: String) = Robolectric.buildActivity(
        ReportActivity::class.java,
        Intent(App.context, ReportActivity::class.java).putExtra("objectId", objectId).putExtra("type", type)
    ).setup().get()
}
