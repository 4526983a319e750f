// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.tencent.imsdk;

import android.content.Context;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;

/** Login needs init with an appId > 0 and a non-empty identifier and userSig; callbacks answer at once. */
public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();
    private final List<TIMConversation> conversations = new ArrayList<>();
    private TIMSdkConfig config;
    private TIMOfflinePushSettings offlinePushSettings;
    private TIMOfflinePushToken offlinePushToken;
    private String loginUser = "";

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only stores the config: the context is ignored, nothing starts, and no result is returned,
     * unlike the SDK's init.
     */
    public void init(Context context, TIMSdkConfig config) {
        this.config = config;
    }

    /**
     * No server is contacted: userSig is only checked for being non-empty, never verified, and the
     * callback runs before login returns.
     */
    public void login(String identifier, String userSig, TIMCallBack callBack) {
        if (config == null || config.getAppId() <= 0) {
            callBack.onError(1, "sdk not initialized");
        } else if (TextUtils.isEmpty(identifier) || TextUtils.isEmpty(userSig)) {
            callBack.onError(2, "identifier or userSig empty");
        } else {
            loginUser = identifier;
            callBack.onSuccess();
        }
    }

    public void logout(TIMCallBack callBack) {
        loginUser = "";
        callBack.onSuccess();
    }

    /** The logged-in identifier, "" when logged out. */
    public String getLoginUser() {
        return loginUser;
    }

    /** The conversations put in memory, none when logged out. */
    public List<TIMConversation> getConversationList() {
        return loginUser.isEmpty() ? new ArrayList<>() : new ArrayList<>(conversations);
    }

    public void setOfflinePushSettings(TIMOfflinePushSettings settings) {
        offlinePushSettings = settings;
    }

    public TIMOfflinePushSettings getOfflinePushSettings() {
        return offlinePushSettings;
    }

    public void setOfflinePushToken(TIMOfflinePushToken token, TIMCallBack callBack) {
        if (loginUser.isEmpty()) {
            callBack.onError(3, "not logged in");
        } else {
            offlinePushToken = token;
            callBack.onSuccess();
        }
    }

    public TIMOfflinePushToken getOfflinePushToken() {
        return offlinePushToken;
    }

    /** Test hook. */
    public void addConversation(TIMConversation conversation) {
        conversations.add(conversation);
    }

    /** Test hook. */
    public void reset() {
        conversations.clear();
        config = null;
        offlinePushSettings = null;
        offlinePushToken = null;
        loginUser = "";
    }
}
