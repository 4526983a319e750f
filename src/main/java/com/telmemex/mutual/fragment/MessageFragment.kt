/*
 * Lists the user's one-to-one IM conversations in a plain RecyclerView, pinned ones first.
 * loadConversations is the single refresh path: it runs when the view is created, when the
 * fragment is shown again, and when a local "unread-count" broadcast arrives. Each refresh
 * replaces the shared conversations list and redraws every row, and each row then fetches its
 * peer's profile asynchronously and fills itself through a callback.
 */
package com.telmemex.mutual.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telmemex.mutual.R
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMFriendshipManager
import com.tencent.imsdk.TIMManager
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit
import kotlinx.android.extensions.LayoutContainer

private const val TAG = "MessageFragment"

/**
 * The IM one-to-one conversations, pinned ones first, each row showing the peer's profile.
 */
class MessageFragment : Fragment() {
    /**
     * Owned by the fragment and read directly by the inner adapter, so it must only change
     * together with a notify call.
     */
    private val conversations: MutableList<TIMConversation> = ArrayList()
    private val adapter = MessageAdapter()

    /**
     * IM.login sends the unread count once logged in: the list is read again then.
     */
    private val loginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = loadConversations()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = this@MessageFragment.adapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the unregister in onDestroyView, so the receiver lives only while the view
        // does.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(loginReceiver, IntentFilter("unread-count"))
        loadConversations()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Refreshes on showing again, since broadcasts alone may not cover changes made while
        // hidden.
        if (!hidden) loadConversations()
    }

    private fun loadConversations() {
        // Its callback only logs; the list below is read straight from TIMManager, not from this
        // call's result.
        ConversationManagerKit.getInstance().loadConversation(MessageFragmentUiKitCallBack())
        conversations.clear()
        // Group and other conversation types are dropped; sortedWith is stable, so within the
        // pinned and unpinned groups the SDK order is kept.
        conversations.addAll(TIMManager.getInstance().conversationList
            .filter { it.type == TIMConversationType.C2C }
            .sortedWith(MessageFragmentConversationComparator()))
        // The whole list is replaced, so every row is redrawn rather than tracking single changes.
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(loginReceiver)
    }

    inner class MessageAdapter : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {
        /**
         * Exposed so the profile callback can reach the fragment's context for image loading.
         */
        val fragment = this@MessageFragment

        inner class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
            val adapter = this@MessageAdapter

            fun bindData(conversation: TIMConversation) {
                // The callback fills avatar and name, or clears them when the profile is unknown.
                TIMFriendshipManager.getInstance().getUsersProfile(listOf(conversation.peer), false, MessageAdapterViewHolderBindDataCallback(this))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

        override fun getItemCount() = conversations.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bindData(conversations[position])
    }
}
