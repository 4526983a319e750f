// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    /** Later, on the main looper, broadcasts a "register" result with a new token to the app's receiver. */
    public static void registerPush(Context context, String appId, String appKey) {
        // appId and appKey are ignored and no server is contacted; result code 0 always.
        MiPushCommandMessage result = new MiPushCommandMessage("register", 0L,
                Collections.singletonList("xiaomi-" + UUID.randomUUID()));
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, result);
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }
}
