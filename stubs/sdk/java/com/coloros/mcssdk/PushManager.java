// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.coloros.mcssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.coloros.mcssdk.callback.PushCallback;
import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Later, on the main looper, answers onRegister(0, a new register id). */
    public void register(Context context, String appKey, String appSecret, PushCallback callback) {
        // Unlike the vendor SDK, appKey and appSecret are ignored.
        String registerId = "oppo-" + UUID.randomUUID();
        new Handler(Looper.getMainLooper()).post(() -> callback.onRegister(0, registerId));
    }
}
