// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.tencent.qcloud.tim.uikit.modules.conversation;

import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.manager.BaseManager;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import java.util.HashSet;
import java.util.Set;

/** Loads TIMManager's conversations (List<TIMConversation>) at once; pinned peers are kept in memory. */
public class ConversationManagerKit {
    private static final ConversationManagerKit INSTANCE = new ConversationManagerKit();
    private final Set<String> topPeers = new HashSet<>();

    public static ConversationManagerKit getInstance() {
        return INSTANCE;
    }

    public void loadConversation(IUIKitCallBack callBack) {
        if (BaseManager.getInstance().isLogined()) {
            // The success data is a copy of TIMManager's list, not the library's conversation
            // provider.
            callBack.onSuccess(TIMManager.getInstance().getConversationList());
        } else {
            callBack.onError("ConversationManagerKit", 3, "not logged in");
        }
    }

    public boolean isTopConversation(String peer) {
        return topPeers.contains(peer);
    }

    public void setConversationTop(String peer, boolean top) {
        if (top) {
            topPeers.add(peer);
        } else {
            topPeers.remove(peer);
        }
    }

    /** Test hook. */
    public void reset() {
        topPeers.clear();
    }
}
