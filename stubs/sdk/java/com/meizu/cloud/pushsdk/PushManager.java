// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import java.util.UUID;

public class PushManager {
    /** Later, on the main looper, broadcasts a RegisterStatus with a new push id to the app's receiver. */
    public static void register(Context context, String appId, String appKey) {
        // appId and appKey are ignored and no server is contacted, unlike the real SDK;
        // registration always yields a random push id.
        Intent intent = new Intent(MzPushMessageReceiver.ACTION_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(MzPushMessageReceiver.EXTRA_MESSAGE, new RegisterStatus("meizu-" + UUID.randomUUID()));
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }
}
