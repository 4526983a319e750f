/*
 * Exercises a moment feed hosted in a bare AppCompatActivity: liking, the options dialog on a row,
 * and the comments dialog with replies, likes, posting and deleting. openFeed must run first,
 * because row, confirmOption and chooseOption all read the list and activity it sets. It waits for
 * the feed's three moments and for the first row to be laid out. Dialogs are found through
 * Robolectric's ShadowDialog.getLatestDialog, so each helper reads the dialog opened by its own
 * click. Answers arrive asynchronously, so every check after a click polls with waitUntil instead
 * of asserting at once.
 */
package com.telmemex.mutual

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.luck.picture.lib.PictureExternalPreviewActivity
import com.luck.picture.lib.PictureVideoPlayActivity
import com.telmemex.mutual.activity.ReportActivity
import com.telmemex.mutual.dialog.CommentListDialog
import com.telmemex.mutual.fragment.MutualListFragment
import com.telmemex.mutual.model.MomentComment
import com.telmemex.mutual.model.MomentType
import com.telmemex.mutual.model.User
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.telmemex.mutual.MainActivityTest.Companion.allViews
import com.telmemex.mutual.fragment.MutualAdapter
import com.telmemex.mutual.fragment.MutualViewHolder
import com.telmemex.mutual.view.ActivityIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What a user does on a moment: like, the options dialog and the comments dialog. */
class MomentTest : AppTest() {
    /**
     * Set by openFeed; the lateinit fields throw if a helper runs before it.
     */
    private lateinit var activity: AppCompatActivity
    private lateinit var list: SwipeRecyclerView

    /** The "Neighbours" feed (m5 by u1, m6 by u5, m7 by u4), newest first. */
    private fun openFeed() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = MutualListFragment(MomentType().apply { momentsTypeId = "mt2" })
        // commitNow attaches the fragment synchronously, so the recycler view can be looked up on
        // the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        list = activity.findViewById(R.id.recyclerView)
        // Without an item animator, removed rows leave the layout at once instead of lingering
        // through an animation, so item counts and the views found agree with the adapter.
        list.itemAnimator = null
        // Both conditions are needed: the adapter must hold all three moments, and row 0 must have
        // a view, because row() dereferences findViewByPosition with !!.
        waitUntil { list.originAdapter?.itemCount == 3 && list.layoutManager!!.findViewByPosition(0) != null }
    }

    /**
     * Only rows currently laid out have a view; an off-screen position throws here.
     */
    private fun row(position: Int): View = list.layoutManager!!.findViewByPosition(position)!!

    /**
     * Waits for the position to be laid out first, because a scroll requested just before may not
     * have produced the row yet.
     */
    private fun <T : View> RecyclerView.rowView(position: Int, id: Int): T {
        waitUntil { layoutManager!!.findViewByPosition(position) != null }
        return layoutManager!!.findViewByPosition(position)!!.findViewById(id)
    }

    /** Confirms the first row's options dialog with [index] chosen, or with nothing chosen. */
    private fun confirmOption(index: Int?): AlertDialog {
        // Opens the options dialog of the first row. The dialog is returned without waiting for it
        // to close, so a caller can confirm twice before the first answer arrives.
        row(0).findViewById<View>(R.id.optionsView).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // With a null index no list item is clicked, so the positive button confirms with nothing
        // chosen.
        index?.let { dialog.listView.performItemClick(null, it, 0) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return dialog
    }

    private fun chooseOption(index: Int?) {
        val dialog = confirmOption(index)
        // Waits for the dismissal so the next step starts with no dialog open.
        waitUntil { !dialog.isShowing }
    }

    @Test
    fun likeThenUnlikeAMoment() {
        signIn()
        openFeed()
        val like = row(0).findViewById<TextView>(R.id.likeLabel)
        // items is the adapter's own list, so its isLike flags show what the adapter changed when
        // the answer arrived.
        val items = (list.originAdapter as MutualAdapter).items
        val holder = list.findViewHolderForAdapterPosition(0) as MutualViewHolder
        like.performClick()
        // The row is bound to another moment before the answer: the liked one is the tapped one.
        holder.bindData(items[1])
        // The answer must land on items[0], the moment that was tapped, while items[1], now bound
        // to the row, stays unliked.
        waitUntil { items[0].isLike }
        assertFalse(items[1].isLike)
        // The label shows the count of the moment bound now, the second one, which has no like.
        assertEquals("0", like.text)
        holder.bindData(items[0])
        // Binding the first moment again shows its count after the like.
        assertEquals("1", like.text)
        like.performClick()
        waitUntil { like.text == "0" }
        // Counts which of the two requests the backend recorded: the like sent a POST and the
        // unlike a DELETE to the same path, so both must be present, giving 2.
        assertEquals(2, listOf("POST", "DELETE").count { backend.lastRequest("$it client/v1/moments/like") != null })
    }

    @Test
    fun pictureOpensThePreviewAndVideoItsPlayer() {
        openFeed()
        // m5 (first) has one picture, m7 (last) a video.
        (row(0).findViewById<ViewGroup>(R.id.pictureGridView)).getChildAt(0).performClick()
        // nextStartedActivity removes the intent it returns, so the later assertion sees only the
        // start caused by the video tap.
        assertEquals(PictureExternalPreviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The picker ignores a second tap within its double-tap time.
        Thread.sleep(1_000)
        list.scrollToPosition(2)
        (list.rowView<ViewGroup>(2, R.id.pictureGridView).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        assertEquals(PictureVideoPlayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun optionsDropTheMomentOrOpenTheReport() {
        signIn()
        openFeed()
        // Option 2 opens the report screen for this moment with the type "moments".
        chooseOption(2)
        val report = shadowOf(activity).nextStartedActivity
        assertEquals(ReportActivity::class.java.name, report.component!!.className)
        assertEquals("moments", report.getStringExtra("type"))
        // A dialog confirmed without a choice does nothing, whatever the one before chose.
        chooseOption(null)
        // Null because nothing has been started since the report intent was read.
        assertNull(shadowOf(activity).nextStartedActivity)
        // Confirmed twice before the answer, the moment goes once.
        repeat(2) { confirmOption(0) }
        waitUntil { list.originAdapter!!.itemCount == 2 }
        settle()
        assertEquals(2, list.originAdapter!!.itemCount)
        // Option 0 sends DELETE client/v1/unlike/moments here, and option 1 below sends POST
        // client/v1/blacklist, as the backend's recorded requests show.
        assertTrue(backend.lastRequest("DELETE client/v1/unlike/moments") != null)
        chooseOption(1)
        waitUntil { list.originAdapter!!.itemCount == 1 }
        assertTrue(backend.lastRequest("POST client/v1/blacklist") != null)
    }

    @Test
    fun commentsDialogPostsRepliesLikesAndDeletes() {
        // Bob comments on m5 with four replies, so the dialog offers more replies.
        User.loginBy("13800000002", "bob12345") { _, _, _ -> }
        waitUntil { App.sf.contains("token") }
        var commentId: String? = null
        // Posts a top-level comment as the seeded account, then loads m5's comments to read the
        // new comment's id, which the replies need as their parent. The load only runs after a
        // successful post, and commentId stays null otherwise.
        MomentComment.post("m5", "Is it on at 9?") { ok, _, _ -> if (ok) MomentComment.load("m5", true, 1) { _, data, _ -> commentId = data?.list?.first()?.id } }
        waitUntil { commentId != null }
        // One at a time, so the replies keep their order.
        var replies = 0
        // replies counts successful answers, so reply number it is confirmed when the count
        // reaches it + 1, and only then is the next one posted.
        repeat(4) {
            MomentComment.post("m5", "Reply $it", commentId) { ok, _, _ -> if (ok) replies++ }
            waitUntil { replies == it + 1 }
        }
        // Clearing the preferences drops the stored token before signing in as a different user.
        App.sf.edit().clear().apply()
        signIn(nickName = "Neighbour")
        openFeed()

        row(0).findViewById<View>(R.id.commentLabel).performClick()
        val dialog = ShadowDialog.getLatestDialog() as CommentListDialog
        val comments = dialog.findViewById<RecyclerView>(R.id.recycleView)
        comments.itemAnimator = null
        // Refreshed before its first page is back, the dialog lists that page once.
        dialog.refresh()
        waitUntil { comments.adapter!!.itemCount == 1 }
        settle()
        assertEquals(1, comments.adapter!!.itemCount)
        // More replies than the comment carries: the "more" row loads the rest.
        val thread = { comments.rowView<LinearLayout>(0, R.id.childCommentLayout) }
        // The thread shows four children before any tap; the fourth loads the remaining replies
        // and afterwards holds the last reply.
        waitUntil { thread().childCount == 4 }
        thread().getChildAt(3).performClick()
        waitUntil { (thread().getChildAt(3) as TextView).text.toString() == "Bob Li: Reply 3" }

        comments.rowView<TextView>(0, R.id.likeLabel).performClick()
        waitUntil { comments.rowView<TextView>(0, R.id.likeLabel).text == "1" }

        // A reply to Bob's comment, then a comment of one's own, which one may delete.
        comments.rowView<View>(0, R.id.replyLabel).performClick()
        val field = dialog.findViewById<EditText>(R.id.contentField)
        field.append("I'll be there")
        // The send is triggered through the view with the id emojiButton.
        dialog.findViewById<View>(R.id.emojiButton).performClick()
        // The dialog empties the field once the answer is back, then reloads its comments.
        val reloading = dialog.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // Waits for both the cleared field and the finished reload, so the last recorded comment
        // request is the reply.
        waitUntil { field.text.isEmpty() && !reloading.isRefreshing }
        val reply = backend.lastRequest("POST client/v1/moments/comment")!!
        assertTrue(reply.has("moments_comment_id"))
        // Compared after trimming, so only the typed words must match.
        assertEquals("I'll be there", reply.get("content").asString.trim())
        field.setText("Count me in")
        dialog.findViewById<View>(R.id.emojiButton).performClick()
        waitUntil { comments.adapter!!.itemCount == 2 }
        // Only the signed-in user's comment shows a visible delete label; which of the two rows
        // that is depends on the order, so positions 0 and 1 are searched.
        val own = (0..1).first { comments.rowView<View>(it, R.id.deleteLabel).visibility == View.VISIBLE }
        comments.rowView<View>(own, R.id.deleteLabel).performClick()
        waitUntil { comments.adapter!!.itemCount == 1 }
        // After the delete no ActivityIndicator is left anywhere in the dialog's window.
        assertTrue(dialog.window!!.decorView.allViews().none { it is ActivityIndicator })
    }
}
