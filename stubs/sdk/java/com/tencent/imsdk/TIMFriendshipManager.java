// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Answers at once from the profiles put in memory; forceUpdate changes nothing. */
public class TIMFriendshipManager {
    private static final TIMFriendshipManager INSTANCE = new TIMFriendshipManager();
    private final Map<String, TIMUserProfile> profiles = new HashMap<>();

    public static TIMFriendshipManager getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike the SDK, nothing is fetched from a server and forceUpdate is ignored; one id not put
     * in memory fails the whole call with code 4.
     */
    public void getUsersProfile(List<String> ids, boolean forceUpdate, TIMValueCallBack<List<TIMUserProfile>> callBack) {
        List<TIMUserProfile> found = new ArrayList<>();
        for (String id : ids) {
            TIMUserProfile profile = profiles.get(id);
            if (profile == null) {
                callBack.onError(4, "unknown user " + id);
                return;
            }
            found.add(profile);
        }
        callBack.onSuccess(found);
    }

    /** Test hook. */
    public void putProfile(TIMUserProfile profile) {
        profiles.put(profile.getIdentifier(), profile);
    }

    /** Test hook. */
    public void reset() {
        profiles.clear();
    }
}
