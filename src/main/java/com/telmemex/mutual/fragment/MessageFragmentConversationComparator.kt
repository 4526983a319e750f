package com.telmemex.mutual.fragment

import com.tencent.imsdk.TIMConversation
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit

// Orders pinned conversations before the others.
internal class MessageFragmentConversationComparator: Comparator<TIMConversation> {
  override fun compare(first: TIMConversation, second: TIMConversation): Int {
    // Arguments are swapped so true sorts first: first pinned and second not gives
    // compareValues(false, true) = -1.
    return compareValues(
      ConversationManagerKit.getInstance()
        .isTopConversation(second.peer),
      ConversationManagerKit.getInstance()
        .isTopConversation(first.peer)
    )
  }

}
