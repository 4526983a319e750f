// Stand-in for the vendor SDK for local runs and tests, holding state in memory.
package com.coloros.mcssdk.callback;

public class PushAdapter implements PushCallback {
    @Override
    public void onRegister(int responseCode, String registerID) {
    }
}
