/*
 * Exercises the user center for another user and for oneself: following, the fans list, one's own
 * moments with their audit status, and the options sheet. logIn swaps the session to a seeded
 * account and waits for the profile, so screens opened after it see that user as self. rows waits
 * until the list holds the expected moments plus one extra adapter item and the last of them is
 * bound, which is why counts are compared minus one. recreate rebuilds the activity as a rotation
 * would, to check the hosted fragment and the open sheet afterwards.
 */
package com.telmemex.mutual

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.telmemex.mutual.activity.FansActivity
import com.telmemex.mutual.activity.UserCenterActivity
import com.telmemex.mutual.fragment.MutualListFragment
import com.telmemex.mutual.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class UserCenterTest : AppTest() {
    /** Signs in as a seeded account (the seed's own moments and passwords). */
    private fun logIn(mobile: String, password: String) {
        // Self and the token are cleared first, so both waits below can only end on the new
        // account; commit writes synchronously.
        User.self = null
        App.sf.edit().remove("token").commit()
        User.loginBy(mobile, password) { _, _, _ -> }
        waitUntil { App.sf.contains("token") }
        // The profile is loaded after the token is stored, and the wait ends once User.self is
        // set.
        User.refreshSelfInfo()
        waitUntil { User.self != null }
    }

    /**
     * A null userId opens one's own center; an id opens that user's.
     */
    private fun center(userId: String? = null) = Robolectric.buildActivity(UserCenterActivity::class.java,
        Intent(App.context, UserCenterActivity::class.java).putExtra("userId", userId)).setup()

    private fun rows(activity: Activity, count: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // itemCount - 1 because the adapter holds one item beyond the moments: a count of 2 needs
        // an itemCount of 3 and a bound holder at position 1.
        waitUntil { list.adapter!!.itemCount - 1 == count && list.findViewHolderForAdapterPosition(count - 1) != null }
        return list
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position without a bound holder; rows
     * waits for that first, so the !! holds.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun anotherUsersCenterFollowsThemAndTheirFansGrow() {
        signIn()
        val page = center("u1")
        val activity = page.get()
        val fans = activity.findViewById<TextView>(R.id.fansCountLabel)
        val follow = activity.findViewById<Button>(R.id.followButton)
        // The label reads "Fans 0" once the profile has loaded; each follow click then changes the
        // label and the button together.
        waitUntil { fans.text == "Fans 0" }
        assertEquals("Follow", follow.text)
        // Their moments come from the hosted MutualListFragment: m5 and m9.
        assertEquals("u1", activity.supportFragmentManager.fragments.filterIsInstance<MutualListFragment>().single().userId)
        val moments = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Two moments plus the extra adapter item.
        waitUntil { moments.adapter!!.itemCount - 1 == 2 }

        follow.performClick()
        waitUntil { fans.text == "Fans 1" && follow.text == "Unfollow" }
        follow.performClick()
        waitUntil { fans.text == "Fans 0" && follow.text == "Follow" }

        // Made again after a rotation, the list still holds only their moments.
        val again = page.recreate().get()
        assertEquals("u1", again.supportFragmentManager.fragments.filterIsInstance<MutualListFragment>().single().userId)
    }

    @Test
    fun ownFansListRemovesAFan() {
        // A new user is signed in, keeps its id and follows u1; logIn then switches to the seeded
        // account whose fans list is checked.
        val fanId = signIn().userId
        var followed = false
        User.self!!.follow("u1") { success, _, _ -> followed = success }
        waitUntil { followed }
        logIn("13800000001", "alice123")

        // One's own center opens the fans list without "userId", so the list shows its actions.
        val center = center().get()
        center.findViewById<TextView>(R.id.fansCountLabel).performClick()
        val intent = shadowOf(center).nextStartedActivity
        assertEquals(FansActivity::class.java.name, intent.component!!.className)
        assertFalse(intent.hasExtra("userId"))

        val fansList = Robolectric.buildActivity(FansActivity::class.java, intent).setup().get()
        // Exactly one fan row, the user signed in above.
        val list = rows(fansList, 1)
        val action = list.row(0).findViewById<Button>(R.id.actionButton)
        assertEquals("Remove", action.text)
        action.performClick()
        // Removing the only fan leaves just the extra item, so itemCount drops from 2 to 1.
        waitUntil { list.adapter!!.itemCount == 1 }
        // The DELETE body names the removed fan by the id kept at sign-in.
        assertEquals(fanId, backend.lastRequest("DELETE client/v1/fans")!!.get("user_id").asString)
    }

    @Test
    fun ownMomentsListEveryAuditStatusAndDeleteDropsTheRow() {
        loadInitialInfo()
        logIn("13800000003", "carol123")
        val activity = center().get()
        val list = rows(activity, 2)
        // Newest first: m4 still under review, then m1 approved.
        assertEquals("Under review", list.row(0).findViewById<TextView>(R.id.auditStatusLabel).text)
        assertEquals("Approved", list.row(1).findViewById<TextView>(R.id.auditStatusLabel).text)

        // On one's own moments the view with the id reportLabel acts as the delete action and is
        // visible.
        val delete = list.row(0).findViewById<TextView>(R.id.reportLabel)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        waitUntil { list.adapter!!.itemCount - 1 == 1 }
        // The deleted moment is m4, the row at position 0.
        assertEquals("m4", backend.lastRequest("DELETE client/v1/moments")!!.get("moments_id").asString)
    }

    @Test
    fun optionsDialogRefusesANonNumericScoreAndDeletes() {
        logIn("13800000003", "carol123")
        val page = center()
        val activity = page.get()
        val list = rows(activity, 2)
        list.row(1).findViewById<View>(R.id.optionsView).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("options") != null }
        val options = activity.supportFragmentManager.findFragmentByTag("options") as DialogFragment

        // topAction opens the score dialog; "abc" is not a whole number, so the toast appears and
        // no PUT is sent.
        options.requireView().findViewById<TextView>(R.id.topAction).performClick()
        val scoreDialog = ShadowDialog.getLatestDialog() as AlertDialog
        scoreDialog.findViewById<EditText>(R.id.edit_score)!!.setText("abc")
        scoreDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Enter a whole number as the score" }
        assertNull(backend.lastRequest("PUT client/v1/moments/top_score"))

        // Deleting from the sheet removes m1, the row it was opened on, leaving one moment.
        options.requireView().findViewById<TextView>(R.id.deleteAction).performClick()
        waitUntil { list.adapter!!.itemCount - 1 == 1 }
        assertEquals("m1", backend.lastRequest("DELETE client/v1/moments")!!.get("moments_id").asString)

        // Made again after a rotation, an open sheet has lost its moment and closes.
        list.row(0).findViewById<View>(R.id.optionsView).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("options") != null }
        val again = page.recreate().get()
        waitUntil { again.supportFragmentManager.findFragmentByTag("options") == null }
    }
}
