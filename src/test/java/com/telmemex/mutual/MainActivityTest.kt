/*
 * Tests MainActivity's bottom tabs. It checks the opening moments and the goods types, including
 * after the activity is recreated, and the messages tab built from conversations seeded into the
 * IM managers. It also checks the publish and me tabs, which send a signed-out user to
 * LoginActivity and afterwards act without keeping the selection. The companion's view-tree
 * helpers are shared with the other test classes for reading the text on screen.
 */
package com.telmemex.mutual

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.telmemex.mutual.activity.LoginActivity
import com.telmemex.mutual.activity.MainActivity
import com.telmemex.mutual.activity.UserCenterActivity
import com.telmemex.mutual.dialog.PublishDialog
import com.telmemex.mutual.model.InitialInfo
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMFriendshipManager
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMUserProfile
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    companion object {
        /** Every view of the tree under this one, depth first. */
        fun View.allViews(): List<View> =
            listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: listOf())

        /**
         * With no id, every TextView counts; otherwise only those whose id matches.
         */
        fun View.texts(id: Int? = null): List<String> =
            allViews().filter { it is TextView && (id == null || it.id == id) }.map { (it as TextView).text.toString() }
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.tab(position: Int) = findViewById<TabLayout>(R.id.bottomTabs).getTabAt(position)!!

    @Test
    fun startsOnTheMomentsOfTheDefaultTypeAndShowsGoodsByType() {
        val page = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = page.get()
        val root = activity.window.decorView
        // Waits for a moment from the stub to show on the first tab.
        waitUntil { root.texts().contains("The street market is back this Sunday!") }
        // Waits until the init info loaded at start is cached before switching tabs.
        waitUntil { InitialInfo.getSelf() != null }

        // The goods tab lists the type names and the goods of the type shown.
        activity.tab(MainActivity.TAB_GOODS).view.performClick()
        waitUntil { root.texts().containsAll(listOf("Food", "Services", "Shopping", "Best dumplings in town")) }

        // Made again after a rotation, the goods tabs come back with their types.
        val again = page.recreate().get()
        again.tab(MainActivity.TAB_GOODS).view.performClick()
        waitUntil { again.window.decorView.texts().contains("Best dumplings in town") }
    }

    @Test
    fun messagesTabListsPinnedConversationFirstWithPeerNamesAndUnreadCount() {
        signIn()
        // Two one-to-one conversations with 2 and 1 unread messages; u4 is pinned, and both peers
        // get profile names.
        TIMManager.getInstance().addConversation(TIMConversation(TIMConversationType.C2C, "u3").apply { unreadMessageNum = 2 })
        TIMManager.getInstance().addConversation(TIMConversation(TIMConversationType.C2C, "u4").apply { unreadMessageNum = 1 })
        ConversationManagerKit.getInstance().setConversationTop("u4", true)
        TIMFriendshipManager.getInstance().putProfile(TIMUserProfile("u3", "Carol Wu", null))
        TIMFriendshipManager.getInstance().putProfile(TIMUserProfile("u4", "Dan Zhou", null))

        val activity = start()
        // The badge shows the unread total, 2 + 1 = 3.
        waitUntil { activity.tab(MainActivity.TAB_MESSAGES).badge?.number == 3 }
        activity.tab(MainActivity.TAB_MESSAGES).view.performClick()
        // The pinned u4 comes first, and each row shows its profile name instead of the user id.
        waitUntil { activity.window.decorView.texts(R.id.nameLabel) == listOf("Dan Zhou", "Carol Wu") }
    }

    @Test
    fun publishAndMeTabsAskForSignInUntilSignedIn() {
        val activity = start()
        // While signed out, each action tab starts LoginActivity instead of doing its action.
        for (tab in listOf(MainActivity.TAB_PUBLISH, MainActivity.TAB_ME)) {
            activity.tab(tab).view.performClick()
            assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
        val user = signIn()
        activity.tab(MainActivity.TAB_PUBLISH).view.performClick()
        // Once signed in, the publish tab shows PublishDialog under the tag publish.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("publish") is PublishDialog }
        activity.tab(MainActivity.TAB_ME).view.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(UserCenterActivity::class.java.name, started.component?.className)
        // The me tab opens UserCenterActivity for the signed-in user's id.
        assertEquals(user.userId, started.getStringExtra("userId"))
        // The action tabs hand the selection back to the content tab shown before.
        assertEquals(MainActivity.TAB_MOMENTS, activity.findViewById<TabLayout>(R.id.bottomTabs).selectedTabPosition)
    }
}
