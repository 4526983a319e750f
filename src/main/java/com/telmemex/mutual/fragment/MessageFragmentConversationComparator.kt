package com.telmemex.mutual.fragment

import com.tencent.imsdk.TIMConversation
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit

// Orders pinned conversations before the others.
internal class MessageFragmentConversationComparator<T>: Comparator<T> {
  override fun compare(o: T, o1: T): Int {
    // Arguments are swapped so true sorts first: o pinned and o1 not gives compareValues(false,
    // true) = -1. Non-TIMConversation elements throw on the cast.
    return compareValues(
      ConversationManagerKit.getInstance()
        .isTopConversation((o1 as TIMConversation).peer),
      ConversationManagerKit.getInstance()
        .isTopConversation((o as TIMConversation).peer)
    )
  }

}
