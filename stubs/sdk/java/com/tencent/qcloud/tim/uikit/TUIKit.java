// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.tencent.qcloud.tim.uikit;

import android.content.Context;
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs;

/** Nothing to keep: IM state lives in TIMManager. */
public class TUIKit {
    /**
     * Empty here, whereas the library's TUIKit.init also initialises the IM SDK.
     */
    public static void init(Context context, int sdkAppId, TUIKitConfigs configs) {
    }
}
