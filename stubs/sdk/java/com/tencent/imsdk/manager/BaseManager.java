// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.tencent.imsdk.manager;

import com.tencent.imsdk.TIMManager;

public class BaseManager {
    private static final BaseManager INSTANCE = new BaseManager();

    public static BaseManager getInstance() {
        return INSTANCE;
    }

    public boolean isLogined() {
        return !TIMManager.getInstance().getLoginUser().isEmpty();
    }
}
